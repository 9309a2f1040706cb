-- The product's own tables, in their plainest working form.
create table if not exists t_bei_bankbalance (
    fid bigint primary key,
    faccountbankid bigint default 0,
    fcurrencyid bigint default 0,
    fbizdate date,
    fenddate date,
    famount decimal(23, 10) default 0
);
create table if not exists t_bei_queryrequest (
    fid bigint primary key,
    fstatus varchar(10) default ' ',
    fexception varchar(255) default ' ',
    fexception_tag varchar(4000) default ' ',
    fcreatetime timestamp,
    fpublishtime timestamp,
    ftask varchar(50) default ' '
);
create table if not exists t_bei_transdetail (
    fid bigint primary key,
    fbillno varchar(50) default ' ',
    faccountbankid bigint default 0,
    fcurrencyid bigint default 0,
    fbizdate date,
    fdetailid varchar(50) default ' ',
    funiqueseq varchar(50) default ' ',
    fdescription varchar(255) default ' ',
    fdebitamount decimal(23, 10) default 0,
    fcreditamount decimal(23, 10) default 0,
    fconfirmamount decimal(23, 10) default 0,
    funconfirmamount decimal(23, 10) default 0,
    freceredtype varchar(1) default '0',
    fversion varchar(50) default ' ',
    fisreced boolean default false,
    fishandlink boolean default false,
    freceredway varchar(10) default ' ',
    frecedbillnumber varchar(1000) default ' ',
    frulename varchar(255) default ' ',
    fautorecorpay varchar(1) default '0',
    fsmartmatch varchar(1) default '0',
    fiskdretflag varchar(1) default '0',
    fbankcheckflag varchar(255) default ' '
);
create table if not exists t_bei_transdetail_e (
    fid bigint primary key,
    fclaimnoticebillno varchar(50) default ' ',
    flastmodifytime timestamp
);
create table if not exists t_bei_elecstatement (
    fid bigint primary key,
    fbillno varchar(50) default ' ',
    fisfile boolean default false
);
create table if not exists t_bei_elecstatement_urlentry (
    fentryid bigint primary key,
    fid bigint,
    fseq int,
    fe_fileservicepath varchar(255) default ' ',
    fe_ofdtopdfpath varchar(255) default ' '
);
create table if not exists t_bei_transdetail_recedbillentry (
    fentryid bigint primary key,
    fid bigint,
    fseq int,
    fe_recedbilltype varchar(50) default ' ',
    fe_recedbillnumber varchar(50) default ' ',
    fe_recedbillid bigint default 0,
    fe_recedbillentryid bigint default 0,
    fe_tracetype varchar(50) default ' ',
    fe_amount decimal(23, 10) default 0,
    fe_thisopnumber varchar(50) default ' ',
    fe_direction varchar(10) default ' '
);
