/*
 * Grid layout manager that, in landscape, replaces its span count with a column count chosen from
 * the RecyclerView's measured width; in portrait it keeps the count it is given. On attach it
 * keeps a weak reference to the view and recomputes the count. If the view has no width yet, it
 * registers a one-shot global layout listener that recomputes once layout has happened.
 * setSpanCount is overridden to remember the last count, and that value is the base for the next
 * computation.
 */
package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int spanCount;

	/**
	 * Held weakly so the manager does not keep the view alive; it is cleared on detach, after
	 * which computeSpanCount returns its argument unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerView;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);

		this.recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);

		this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);

		this.recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);

		this.spanCount = spanCount;
	}

	/**
	 * Example: screen width 1920 and base 3 give a target of 640; a view 2400 wide gives 800 for 3
	 * columns (delta 160), 600 for 4 (delta 40) and 480 for 5 (delta 160), so the loop stops and 4
	 * is returned.
	 */
	protected final int computeSpanCount(int spanCount)
	{
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null)
		{
			return spanCount;
		}

		if (recyclerView.getWidth() == 0)
		{
			// The RecyclerView hasn't been measured yet -- wait for it to be
			// so we can calculate the number of columns to display it.

			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
			// The base count is used until the listener recomputes after layout.
			return spanCount;
		}
		else
		{
			Context context = recyclerView.getContext();
			if (ScreenUtils.isLandscape(context))
			{
				// Try up to 9 column counts and keep the one whose column
				// width is closest to getScreenWidth() / spanCount.
				int width = recyclerView.getWidth();
				int targetWidth = (ScreenUtils.getScreenWidth(context) / spanCount);
				int bestDelta = Integer.MAX_VALUE;
				int bestCols = spanCount;

				// Column width only shrinks as cols grows, so the first increase in delta ends the
				// search; a tie neither replaces the best nor stops the loop, so the smaller count
				// is kept.
				for (int cols = spanCount; cols < spanCount + 9; ++cols)
				{
					int columnWidth = width / cols;
					int delta = Math.abs(columnWidth - targetWidth);
					if (delta < bestDelta)
					{
						bestDelta = delta;
						bestCols = cols;
					}
					else if (delta > bestDelta)
					{
						break;
					}
				}

				return bestCols;
			}
			else
			{
				return spanCount;
			}
		}
	}

	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			// The listener removes itself first so it runs only once; API levels before JELLY_BEAN
			// only offer the older method name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager)(this.recyclerView.getLayoutManager())).setSpanCount(computeSpanCount(spanCount));
		}
	}
}
