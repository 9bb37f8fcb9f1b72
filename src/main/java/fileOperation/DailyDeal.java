package fileOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class DailyDeal implements Cloneable{
	List<Product> items;
	static Random discountSelector = new Random();
	DailyDeal(){
		items = new ArrayList<Product>();
	}
	float finalPrice(){
		float total = 0;
		for (int x = 0; x < items.size(); x++){
			total += items.get(x).price;
		}
		return total;
	}
	
	void applyDiscount(){
		// Throws when items is empty, since nextInt needs a positive bound.
		int luckyitem = discountSelector.nextInt(items.size());
		items.get(luckyitem).price *= .5;
	}
	
	public DailyDeal copy(){
		DailyDeal clone = new DailyDeal();
		// Each Product is copied too, so a discount applied to the copy leaves this deal unchanged.
		for (int x = 0; x < items.size(); x++)
			clone.items.add(new Product(items.get(x).description, items.get(x).price));
		return clone;
	}
}
