-- Stand-in: tables of entities that belong to the host platform or to other products.
create sequence if not exists kd_id start with 100000000;
create table if not exists t_bd_accountbanks (
    fid bigint primary key,
    fnumber varchar(255) default ' ',
    fname varchar(100) default ' ',
    fcreateorgid bigint default 0
);
create table if not exists t_bd_currency (
    fid bigint primary key,
    fnumber varchar(10) default ' ',
    fname varchar(50) default ' '
);
-- The bank gateway's side: the accounts and currencies the bank knows, and their transactions.
create table if not exists t_ebg_balance (
    facctno varchar(50),
    fcurrency varchar(10),
    fbalance decimal(23, 10)
);
create table if not exists t_ebg_detail (
    fdetailid varchar(50),
    funiqueseq varchar(50),
    facctno varchar(50),
    fcurrency varchar(10),
    fbizdate date,
    fdebitamount decimal(23, 10) default 0,
    fcreditamount decimal(23, 10) default 0,
    fdescription varchar(255)
);
-- The data mutex's locks.
create table if not exists t_mutex (
    fobjid varchar(50),
    fentity varchar(50),
    foperation varchar(50)
);
-- Bills of the receipt/payment products.
create table if not exists t_cas_paybill (fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A');
create table if not exists t_cas_recbill (fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A');
create table if not exists t_cas_agentpaybill (fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A');
create table if not exists t_fca_transdownbill (fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A');
create table if not exists t_fca_transupbill (fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A');
create table if not exists t_cas_exchangebill (fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A');
create table if not exists t_ifm_transhandlebill (fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A');
