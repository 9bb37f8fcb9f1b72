/*
 * Two constants, GENE and ALLELE, with no fields or behaviour.
 */
package selroVan;

public enum KirCountMode {
	
	GENE, ALLELE;
}
