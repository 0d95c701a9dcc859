/*
 * Contract for asking whether the item at an adapter position is visible.
 */
package com.alverio.qicoDirect.view.stickyheadersrecyclerview;

public interface ItemVisibilityAdapter {

    boolean isPositionVisible(int position);
}
