/*
 * Adds an active flag, true until a caller switches it off.
 */
package com.eltavel;

public class BaseListFragment extends BaseFragment {
    boolean active = true;

    public void setActive(boolean active) { this.active = active; }
}
