/*
 * Stand-in for the sticky-header library's group callback (the library is not served by a
 * registry): the group name of a list position.
 */
package com.gavin.com.library.listener;

public interface GroupListener {
    String getGroupName(int position);
}
