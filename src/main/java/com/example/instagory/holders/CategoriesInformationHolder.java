package com.example.instagory.holders;

/**
 * One stored category; categoryIcon is an index into the activity's icons array.
 */
public class CategoriesInformationHolder {

	private int		categoryID;
	private String	categoryName;
	private int		categoryIcon;

	public CategoriesInformationHolder(int categoryID, String categoryName, int categoryIcon) {
		this.categoryID = categoryID;
		this.categoryName = categoryName;
		this.categoryIcon = categoryIcon;
	}

	public int getCategoryID() {
		return categoryID;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public int getCategoryIcon() {
		return categoryIcon;
	}
}
