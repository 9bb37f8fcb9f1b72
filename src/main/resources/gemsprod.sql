-- Schema of database gemsprod (also used for gemsdev2, the destination of
-- lannenor.TransferRuleSetByVersion): the tables and columns the tools' statements use.
-- Ids are 32-character text. Safe to run again (db/setup runs it on every start).

create schema if not exists core;
create schema if not exists pcr;
create schema if not exists genotype;
create schema if not exists shotgun;

create table if not exists core.cell_line (
	cell_line_id varchar(32) primary key,
	local_name text
);
create table if not exists core.project (
	project_id varchar(32) primary key,
	name text
);
create table if not exists core.chromat (
	chromat_id varchar(32) primary key,
	status_id varchar(32),
	filename text,
	sequence text,
	good_read_start int,
	good_read_end int,
	actual_read_length_q20 int,
	actual_read_length_default int,
	base_count_default int,
	base_count_q20 int
);
create table if not exists core.project_chromat (
	project_id varchar(32),
	chromat_id varchar(32)
);
create table if not exists core.backbone_sequence (
	backbone_sequence_id varchar(32) primary key,
	sequence text
);

create table if not exists pcr.primer (
	primer_id varchar(32) primary key,
	name text,
	sequence text
);
create table if not exists pcr.amplicon (
	amplicon_id varchar(32) primary key,
	name text,
	fwd_primer_id varchar(32),
	rev_primer_id varchar(32),
	sequence text,
	masked_sequence text
);
create table if not exists pcr.experiment (
	experiment_id varchar(32) primary key,
	plate_name text
);
create table if not exists pcr.plate_coord (
	plate_coord_id varchar(32) primary key,
	experiment_id varchar(32),
	chromat_id varchar(32),
	coordinate text,
	is_control boolean
);
-- A materialized view in the original database; the tools update it, so here it is a table.
create table if not exists pcr.chromat_report_mv (
	chromat_id varchar(32),
	creation_date timestamp default now(),
	project_id varchar(32),
	project_name text,
	experiment_name text,
	parent_experiment_id varchar(32),
	parent_coordinate_id varchar(32),
	coordinate_id varchar(32),
	coordinate text,
	cell_line_id varchar(32),
	cell_line_name text,
	amplicon_id varchar(32),
	amplicon_name text,
	pcr_protocol_name text,
	fwd_primer_id varchar(32),
	fwd_primer_name text,
	rev_primer_id varchar(32),
	rev_primer_name text,
	seq_primer_id varchar(32),
	seq_primer_name text,
	status_id varchar(32),
	status_name text,
	base_count_q20 int,
	base_count_default int,
	origin text
);

create table if not exists shotgun.chromat_report_mv (
	chromat_id varchar(32),
	creation_date timestamp default now(),
	experiment_name text
);

create table if not exists genotype.locus (
	locus_id varchar(32) primary key,
	name text,
	backbone_sequence_id varchar(32)
);
create table if not exists genotype.rule_set (
	rule_set_id varchar(32) primary key,
	locus_id varchar(32),
	version text,
	active boolean
);
create table if not exists genotype.type_set (
	type_set_id varchar(32) primary key,
	rule_set_id varchar(32),
	name text,
	sequence text,
	deprecated boolean,
	disambiguous_name text,
	locked boolean,
	date_edited timestamp
);
create table if not exists genotype.type_set_exon (
	type_set_exon_id varchar(32) primary key,
	type_set_id varchar(32),
	number int,
	start_position_ale_seq int,
	stop_position_ale_seq int,
	start_position_bb_seq int,
	stop_position_bb_seq int,
	align_param_gap_open int,
	align_param_gap_extend int
);
create table if not exists genotype.match (
	match_id varchar(32) primary key,
	type_set_id varchar(32),
	snp_id varchar(32),
	parent_match_id varchar(32),
	position int,
	genotype text not null,
	not_match boolean,
	match_type text,
	deletion_count int,
	date_edited timestamp
);
create table if not exists genotype.rule_set_snp (
	rule_set_snp_id varchar(32) primary key,
	rule_set_id varchar(32),
	position int,
	genotype text
);
create table if not exists genotype.diploid_ambiguity (
	diploid_ambiguity_id varchar(32) primary key,
	rule_set_id varchar(32)
);
create table if not exists genotype.diploid_ambiguous_pair (
	diploid_ambiguous_pair_id varchar(32) primary key,
	diploid_ambiguity_id varchar(32),
	name text
);
create table if not exists genotype.diploid_ambiguity_primer (
	diploid_ambiguity_id varchar(32),
	primer_id varchar(32)
);
create table if not exists genotype.result_diploid_cell_line (
	result_id varchar(32),
	cell_line_id varchar(32),
	modified_date timestamp,
	group_name text
);
