/*
 * Callback that receives the Location behind an eat click.
 */
package com.pelnevex.denverzoomobile

public interface OnEatClickListener
{
    fun onEatClick(loc: Location)
}
