/*
 * Adds three products to a daily deal, then runs 100 sales; each sale copies the deal, applies the
 * discount to the copy and adds the copy's final price to receipts, which is then printed in the
 * default locale's currency format.
 */
package fileOperation;

import java.text.NumberFormat;

public class ConfusiOn {
	DailyDeal todaysDeal = new DailyDeal();

	double receipts;
	
	public void addProduct(Product p) {
		todaysDeal.items.add(p);
	}
	
	public void makeSale() {
		DailyDeal deal = todaysDeal.copy();
		deal.applyDiscount();
		receipts += deal.finalPrice();
	}
	
	public static void main(String [] args) {
		ConfusiOn slashdot = new ConfusiOn();
		slashdot.addProduct(new Product("Teddy bear", 10.0));
		slashdot.addProduct(new Product("Chainsaw", 30.0));
		slashdot.addProduct(new Product("Plantains", 8.0));
		
		for (int i = 0; i < 100; i++)
			slashdot.makeSale();
		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		System.out.println("Today's receipts total " + formatter.format(slashdot.receipts));
	}

}
