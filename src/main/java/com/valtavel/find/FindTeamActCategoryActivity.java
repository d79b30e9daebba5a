package com.valtavel.find;

/**
 * Picks an activity category: the category picker over the activity categories.
 */
public class FindTeamActCategoryActivity extends FindTeamNewsCategoryActivity {
	@Override
	protected String categoryUrl() {
		return "https://api.app.example/?m=find&a=act_category";
	}
}
