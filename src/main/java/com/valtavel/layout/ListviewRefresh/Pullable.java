/*
 * Lets an implementer report whether it can currently be pulled down or up.
 */
package com.valtavel.layout.ListviewRefresh;

public interface Pullable {

	boolean canPullDown();

	boolean canPullUp();
}
