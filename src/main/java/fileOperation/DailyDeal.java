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
		// Only the list is new; the Product objects are shared, so a discount applied to the copy
		// also changes this deal.
		clone.items = new ArrayList<Product>(items);
		return clone;
	}
}
