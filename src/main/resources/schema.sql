-- The product's own tables, in their plainest working form.
create table if not exists t_bei_bankbalance (
    fid bigint primary key,
    faccountbankid bigint default 0,
    fcurrencyid bigint default 0,
    fbizdate date,
    fenddate date,
    famount decimal(23, 10) default 0
);
