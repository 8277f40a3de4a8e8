/*
 * A ListView that keeps one highlighted adapter position and, on each draw, marks the row at that
 * position as pressed while it is on screen.
 */
package tw.com.ralvivan.imove.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

        public class ExListView extends ListView {
            public ExListView(Context context, AttributeSet attrs) {
                super(context, attrs);
            }

            private int highlight = 0;

            public int getHighlightPos() {
                return highlight;
            }

            public void setHightlightPos(int position) {
                highlight = position;
            }

            @Override
           public void onDraw(Canvas canvas) {
                // Converts the adapter position to a child index: with first visible 5, one header
                // and highlight 7, viewPos is 4 and the child index is 3; off-screen positions
                // yield no child, so nothing is pressed.
                int viewPos = getFirstVisiblePosition() - getHeaderViewsCount();
                int mchildIndex = highlight - viewPos;
                View mview =  getChildAt(mchildIndex);
                if (mview != null) {
                    mview.setPressed(true);
                }
                super.onDraw(canvas);
            }
     }
