/*
 * Names three sort orders: relevance, original order and rating.
 */
package de.galrovel.konkordanz.commons;

public enum SortType {
	SORT_RELEVANCE,
	SORT_ORIGINAL,
	SORT_RATING;
}
