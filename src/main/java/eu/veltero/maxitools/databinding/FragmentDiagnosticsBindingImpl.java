/*
 * Concrete binding for the diagnostics layout. The public constructor maps the view tree into a
 * 29-slot array and hands the slots to the parent's fields. It then clears the lookup tags and
 * marks the binding dirty. executeBindings writes the thirteen pin labels by formatting the
 * diagnostics_pin string with each pin number, guarded by the single dirty bit 0x1. There are no
 * variables or observable fields, so after the first pass nothing becomes dirty again unless
 * invalidateAll is called.
 */
package eu.veltero.maxitools.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import eu.veltero.maxitools.R;

public class FragmentDiagnosticsBindingImpl extends FragmentDiagnosticsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.textView4, 14);
        sViewsWithIds.put(R.id.powerPinVoltageText, 15);
        sViewsWithIds.put(R.id.pinVoltageText_9, 16);
        sViewsWithIds.put(R.id.pinVoltageText_1, 17);
        sViewsWithIds.put(R.id.pinVoltageText_10, 18);
        sViewsWithIds.put(R.id.pinVoltageText_2, 19);
        sViewsWithIds.put(R.id.pinVoltageText_11, 20);
        sViewsWithIds.put(R.id.pinVoltageText_3, 21);
        sViewsWithIds.put(R.id.pinVoltageText_12, 22);
        sViewsWithIds.put(R.id.pinVoltageText_6, 23);
        sViewsWithIds.put(R.id.pinVoltageText_13, 24);
        sViewsWithIds.put(R.id.pinVoltageText_7, 25);
        sViewsWithIds.put(R.id.pinVoltageText_14, 26);
        sViewsWithIds.put(R.id.pinVoltageText_8, 27);
        sViewsWithIds.put(R.id.pinVoltageText_15, 28);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentDiagnosticsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 29 is the array size: 1 root, 13 labels and 15 id-only views, with indices 0 to 28.
        // Adding a view to the layout changes this count and the slot numbers below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
    }
    private FragmentDiagnosticsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each argument is a slot index in the parent's parameter order, so the indices are not
        // sequential. For example, pinLabel1 gets slot 2 and pinLabel9 gets slot 1.
        // pinVoltageText1 gets slot 17, which matches R.id.pinVoltageText_1 in sViewsWithIds. The
        // 0 means no observable local fields.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[26]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[14]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Removes the tags that mapBindings used to find these views, now that the references are
        // held in fields.
        this.mboundView0.setTag(null);
        this.pinLabel1.setTag(null);
        this.pinLabel10.setTag(null);
        this.pinLabel11.setTag(null);
        this.pinLabel12.setTag(null);
        this.pinLabel13.setTag(null);
        this.pinLabel14.setTag(null);
        this.pinLabel15.setTag(null);
        this.pinLabel2.setTag(null);
        this.pinLabel3.setTag(null);
        this.pinLabel6.setTag(null);
        this.pinLabel7.setTag(null);
        this.pinLabel8.setTag(null);
        this.pinLabel9.setTag(null);
        // Stores this binding on the root view, so a later bind on the same root finds it instead
        // of mapping the tree again.
        setRootTag(root);
        // Sets the dirty bit and schedules a rebind, so the labels get their text on the first
        // executeBindings pass rather than staying empty.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the only flag this binding uses. It covers all thirteen label texts
                // together.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reports pending work whenever the flags have not yet been consumed by
            // executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // The layout declares no variables. For any id the method stores nothing and returns
            // true.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observable fields, no change notification ever marks the binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared under the lock. An invalidateAll from another thread
        // during the pass then sets the flag again for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Only when the flag is set are the labels rewritten. A pass with no pending work leaves
        // their text untouched.
        if ((dirtyFlags & 0x1L) != 0) {

            // Each label takes the diagnostics_pin string from its own view's resources and
            // formats it with its pin number. For example, pinLabel10 is formatted with the
            // integer 10. String.format uses the default locale for the number.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel1, String.format(this.pinLabel1.getResources().getString(R.string.diagnostics_pin), 1));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel10, String.format(this.pinLabel10.getResources().getString(R.string.diagnostics_pin), 10));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel11, String.format(this.pinLabel11.getResources().getString(R.string.diagnostics_pin), 11));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel12, String.format(this.pinLabel12.getResources().getString(R.string.diagnostics_pin), 12));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel13, String.format(this.pinLabel13.getResources().getString(R.string.diagnostics_pin), 13));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel14, String.format(this.pinLabel14.getResources().getString(R.string.diagnostics_pin), 14));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel15, String.format(this.pinLabel15.getResources().getString(R.string.diagnostics_pin), 15));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel2, String.format(this.pinLabel2.getResources().getString(R.string.diagnostics_pin), 2));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel3, String.format(this.pinLabel3.getResources().getString(R.string.diagnostics_pin), 3));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel6, String.format(this.pinLabel6.getResources().getString(R.string.diagnostics_pin), 6));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel7, String.format(this.pinLabel7.getResources().getString(R.string.diagnostics_pin), 7));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel8, String.format(this.pinLabel8.getResources().getString(R.string.diagnostics_pin), 8));
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pinLabel9, String.format(this.pinLabel9.getResources().getString(R.string.diagnostics_pin), 9));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
