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
-- Bills of the receipt/payment, fund and exchange products; fversion holds the match TCC's claim.
create table if not exists t_cas_recbill (
    fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A', fversion varchar(50) default ' ',
    factamount decimal(23, 10) default 0, fmatchamountpay decimal(23, 10) default 0, funmatchamountpay decimal(23, 10) default 0,
    fmatchflag varchar(1) default '0', fmatchflagmsg varchar(255) default ' ', fbankcheckflag varchar(255) default ' ', facttradedate date
);
create table if not exists t_cas_recbill_bankcheckentity (fentryid bigint primary key, fid bigint, fseq int, fedetailid bigint default 0, febankcheckflag varchar(255) default ' ', fematchamount decimal(23, 10) default 0);
create table if not exists t_cas_paybill (
    fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A', fversion varchar(50) default ' ',
    factamount decimal(23, 10) default 0, fmatchamountpay decimal(23, 10) default 0, funmatchamountpay decimal(23, 10) default 0,
    fmatchflag varchar(1) default '0', fmatchflagmsg varchar(255) default ' ', fbankcheckflag varchar(255) default ' ', facttradedate date
);
create table if not exists t_cas_paybill_bankcheckentity (fentryid bigint primary key, fid bigint, fseq int, fedetailid bigint default 0, febankcheckflag varchar(255) default ' ', fematchamount decimal(23, 10) default 0);
create table if not exists t_cas_agentpaybill (
    fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A', fversion varchar(50) default ' ',
    factamount decimal(23, 10) default 0, fmatchamountpay decimal(23, 10) default 0, funmatchamountpay decimal(23, 10) default 0,
    fmatchflag varchar(1) default '0', fmatchflagmsg varchar(255) default ' ', fbankcheckflag varchar(255) default ' ', facttradedate date, fmatchresult varchar(1) default '0'
);
create table if not exists t_cas_agentpaybill_bankcheckentity (fentryid bigint primary key, fid bigint, fseq int, fedetailid bigint default 0, febankcheckflag varchar(255) default ' ', fematchamount decimal(23, 10) default 0);
create table if not exists t_cas_agentpaybill_entry (
    fentryid bigint primary key, fid bigint, fseq int, fe_amount decimal(23, 10) default 0, fe_bankcheckflag varchar(255) default ' ',
    fe_matchresult varchar(1) default '0', fentrymatchflag varchar(1) default '0', fe_paytime date, fe_acttradedate date
);
create table if not exists t_fca_transupbill (fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A', fversion varchar(50) default ' ', fbankcheckflag varchar(255) default ' ');
create table if not exists t_fca_transupbill_entrys (fentryid bigint primary key, fid bigint, fseq int, fbankcheckflag varchar(50) default ' ', fmatchresult varchar(1) default '0', facttradedate date);
create table if not exists t_fca_transdownbill (fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A', fversion varchar(50) default ' ', fbankcheckflag varchar(255) default ' ');
create table if not exists t_fca_transdownbill_entrys (fentryid bigint primary key, fid bigint, fseq int, fbankcheckflag varchar(50) default ' ', fmatchresult varchar(1) default '0', facttradedate date);
create table if not exists t_cas_exchangebill (
    fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A', fversion varchar(50) default ' ',
    fmatchamount decimal(23, 10) default 0, fmatchflag varchar(1) default '0', fbankcheckflag varchar(255) default ' ', facttradedate date
);
create table if not exists t_ifm_transhandlebill (fid bigint primary key, fbillno varchar(50) default ' ', fbillstatus varchar(1) default 'A', fversion varchar(50) default ' ', fbeibankcheckflag varchar(1024) default ' ', facttradedate date);
-- Link relations between a detail (source) and its bills (targets), per database route.
create table if not exists t_botp_relation (
    froute varchar(20),
    fsourceentity varchar(50),
    fsourceid bigint,
    ftargetentity varchar(50),
    ftargetid bigint
);
