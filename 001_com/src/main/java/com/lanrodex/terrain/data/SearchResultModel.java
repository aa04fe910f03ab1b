/*
 * Holds the id and type shared by every kind of search history row, for subclasses to extend.
 */
package com.lanrodex.terrain.data;

/**
 * The base of the search history rows: its id and its type (1 app, 2 contact, 3 web search, as
 * SearchResultContract.SearchResult names them).
 */
public abstract class SearchResultModel {
	protected int mId;
	/**
	 * The type is stored as given; nothing here checks it is 1, 2 or 3.
	 */
	protected int mType;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}
}
