package com.rennelin.lagubestmalaysia90;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose span count is recomputed from the RecyclerView's width when it is attached, and
 * again after the first layout if its width was still 0.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int columns;
	/**
	 * Weak, so the manager does not keep a detached RecyclerView alive. It is cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Returns spanCount unchanged when detached, not yet laid out, or when column adjustment is
	 * off. spanCount must be above 0.
	 */
	protected final int computeSpanCount(int spanCount) {
		int desired = 0;
		RecyclerView recycler = this.recyclerRef.get();
		if (recycler == null) {
			desired = spanCount;
		} else {
			if (recycler.getWidth() == 0) {
				// Not laid out yet: keep the span count for now and recompute it
				// once the recycler has been laid out.
				ViewTreeObserver viewTreeObserver = recycler.getViewTreeObserver();
				SpanCountLayoutListener listener = new SpanCountLayoutListener(recycler);
				viewTreeObserver.addOnGlobalLayoutListener(listener);
				desired = spanCount;
			} else {
				Context context = recycler.getContext();
				if (LayoutUtils.adjustsColumns(context)) {
					// Try between spanCount and spanCount + 8 columns and keep the count whose
					// column width is closest to the base column width; stop once it gets worse.
					int width = recycler.getWidth();
					int target = LayoutUtils.getBaseGridWidth(context) / spanCount;
					int targetDiff = Integer.MAX_VALUE;
					int lastDiff = Integer.MAX_VALUE;
					desired = spanCount;
					// Example: width 1080, base grid width 720, spanCount 2 gives a target of 360.
					// Two spans give a diff of 180 and three give 0. Four give 90, which is worse
					// than the last diff, so the result is 3.
					for (int step = 0; step < 9; step++) {
						int testSpans = spanCount + step;
						int absDiff = Math.abs(width / testSpans - target);
						if (absDiff < targetDiff) {
							desired = testSpans;
							targetDiff = absDiff;
						} else if (absDiff > lastDiff) {
							break;
						}
						lastDiff = absDiff;
					}
				} else {
					desired = spanCount;
				}
			}
		}

		return desired;
	}

	/**
	 * Removes itself on the first callback, so the recount runs only once per registration.
	 */
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView v;

		public SpanCountLayoutListener(RecyclerView v) {
			this.v = v;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerRef = new WeakReference<RecyclerView>(view);

		int spanCount = computeSpanCount(this.columns);
		super.setSpanCount(spanCount);
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Each recount starts from the span count given to the constructor or set here; recounts set
		// theirs through super, so they do not change it.
		this.columns = spanCount;
	}
}
