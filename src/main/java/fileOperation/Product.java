package fileOperation;

/**
 * Plain value holder. Its fields are package-private and mutable.
 */
class Product {
	String description;
	double price;

	// constructor to initialize data members
	Product(String description, double price) {
		this.description = description;
		this.price = price;
	}
}
