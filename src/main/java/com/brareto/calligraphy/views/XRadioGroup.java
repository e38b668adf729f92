/*
 * Makes RadioButtons at any depth under this layout act as one group. A recursive walk finds each
 * button, gives it an id if it has none, and wires it to one shared listener. When a button is
 * checked, that listener unchecks the previously checked button by id, records the new id and
 * notifies the listener. The walk runs for each added child, after inflation and on attach, so
 * buttons nested deeper later are also picked up. protectFromCheckedChange is set only while the
 * group itself unchecks a button.
 */
package com.brareto.calligraphy.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A LinearLayout that works as a RadioGroup for RadioButtons placed at any depth among its
 * descendants (inside nested layouts): checking one unchecks the others and tells the listener.
 */
public class XRadioGroup extends LinearLayout {

    /** Told when the checked RadioButton changes. */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(XRadioGroup group, int checkedId);
    }

    /** The same callback under the other name some screens use. */
    public interface CheckedChangeListener extends OnCheckedChangeListener {
    }

    /**
     * Id of the checked button, or View.NO_ID until one is checked; buttons are tracked only by
     * id.
     */
    private int checkedId = View.NO_ID;
    /**
     * Set only around the group's own setChecked(false) calls, so the callbacks those calls
     * trigger return early.
     */
    private boolean protectFromCheckedChange;
    private OnCheckedChangeListener listener;

    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Unchecking events are ignored, so only the newly checked button drives the change.
            if (protectFromCheckedChange || !isChecked) {
                return;
            }
            int id = button.getId();
            protectFromCheckedChange = true;
            // Checking the button that is already recorded skips the unchecking step.
            if (checkedId != View.NO_ID && checkedId != id) {
                setCheckedStateForView(checkedId, false);
            }
            protectFromCheckedChange = false;
            // The listener hears of the change only after the old button has been turned off.
            setCheckedId(id);
        }
    };

    public XRadioGroup(Context context) {
        super(context);
    }

    public XRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // hookButtons also walks the child's descendants, so a layout holding buttons is covered
        // in one call.
        hookButtons(child);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The whole tree is walked again; setting the same listener twice has no further effect.
        hookButtons(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-walks on attach to catch buttons added inside nested layouts, whose addView calls
        // this override does not see.
        hookButtons(this);
    }

    /** Takes over every RadioButton under view; a button already checked becomes the checked one. */
    private void hookButtons(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            // A generated id is needed because checkedId and findViewById identify buttons only by
            // id.
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            button.setOnCheckedChangeListener(childListener);
            // When several buttons start checked, the last in walk order wins: if A then B are
            // both checked, A is recorded first and then unchecked when B is found. The listener
            // is not called here.
            if (button.isChecked() && checkedId != button.getId()) {
                protectFromCheckedChange = true;
                if (checkedId != View.NO_ID) {
                    setCheckedStateForView(checkedId, false);
                }
                protectFromCheckedChange = false;
                checkedId = button.getId();
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hookButtons(group.getChildAt(i));
            }
        }
    }

    private void setCheckedId(int id) {
        checkedId = id;
        if (listener != null) {
            listener.onCheckedChanged(this, id);
        }
    }

    private void setCheckedStateForView(int id, boolean checked) {
        // findViewById returns the first view in this subtree with the id, so with duplicate ids
        // only that one is changed.
        View view = findViewById(id);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(checked);
        }
    }
}
