#!/usr/bin/perl
# fasta2Phd.perl stand-in (installed as /genome/bin/fasta2Phd.perl by stubs/install).
# Usage: fasta2Phd.perl [--quality=N | -quality N] file.fa [more.fa ...]
# For each FASTA file writes <file name>.phd.1 in the current directory: a phd file with the
# record's bases, the given quality (default 20) for each, and a made-up trace position
# (10 points per base). A file holding several records gets all their bases in one phd.
use strict;
use warnings;
use File::Basename;

my $qual = 20;
my @files;
while (@ARGV) {
	my $a = shift @ARGV;
	if ($a =~ /^--?quality=(\d+)$/) { $qual = $1; }
	elsif ($a =~ /^--?quality$/) { $qual = shift @ARGV; }
	else { push @files, $a; }
}
die "usage: fasta2Phd.perl [--quality=N] file.fa\n" unless @files;
my $time = localtime();
for my $fa (@files) {
	open(my $in, '<', $fa) or die "cannot read $fa: $!\n";
	my ($name, $seq) = (basename($fa), '');
	while (my $l = <$in>) {
		next if $l =~ /^>/;
		$l =~ s/\s+//g;
		$seq .= $l;
	}
	close $in;
	my $n = length $seq;
	open(my $out, '>', "$name.phd.1") or die "cannot write $name.phd.1: $!\n";
	print $out "BEGIN_SEQUENCE $name\n\nBEGIN_COMMENT\n\n",
		"CHROMAT_FILE: $name\nABI_THUMBPRINT: 0\nPHRED_VERSION: fasta2Phd\n",
		"CALL_METHOD: fasta2Phd\nQUALITY_LEVELS: 99\nTIME: $time\n",
		"TRACE_ARRAY_MIN_INDEX: 0\nTRACE_ARRAY_MAX_INDEX: ", 10 * $n + 10, "\n",
		"CHEM: unknown\nDYE: unknown\n\nEND_COMMENT\n\nBEGIN_DNA\n";
	for my $i (0 .. $n - 1) {
		print $out lc(substr($seq, $i, 1)), " $qual ", 10 * $i + 5, "\n";
	}
	print $out "END_DNA\n\nEND_SEQUENCE\n";
	close $out;
}
