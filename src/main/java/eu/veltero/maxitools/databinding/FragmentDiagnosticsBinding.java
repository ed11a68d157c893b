/*
 * Holds typed references to the text views of the diagnostics layout and gives static factories
 * that either inflate that layout or attach to a view already inflated from it. The overloads
 * without a component pass DataBindingUtil's default component on to the deprecated overloads.
 * Those call ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.fragment_diagnostics. This class only stores the views. FragmentDiagnosticsBindingImpl
 * fills in the pin label text and tracks when a rebind is due.
 */
package eu.veltero.maxitools.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import eu.veltero.maxitools.R;

/**
 * Every field is final and set once in the constructor, so a binding keeps the same view instances
 * for its whole lifetime. Code that holds a binding can keep using these references until the
 * layout itself is discarded.
 */
public abstract class FragmentDiagnosticsBinding extends ViewDataBinding {
  public final TextView pinLabel1;

  public final TextView pinLabel10;

  public final TextView pinLabel11;

  public final TextView pinLabel12;

  public final TextView pinLabel13;

  public final TextView pinLabel14;

  public final TextView pinLabel15;

  public final TextView pinLabel2;

  public final TextView pinLabel3;

  public final TextView pinLabel6;

  public final TextView pinLabel7;

  public final TextView pinLabel8;

  public final TextView pinLabel9;

  /**
   * The voltage text views are stored here, but the Impl's executeBindings never writes them, so
   * their text comes only from whoever holds the binding.
   */
  public final TextView pinVoltageText1;

  public final TextView pinVoltageText10;

  public final TextView pinVoltageText11;

  public final TextView pinVoltageText12;

  public final TextView pinVoltageText13;

  public final TextView pinVoltageText14;

  public final TextView pinVoltageText15;

  public final TextView pinVoltageText2;

  public final TextView pinVoltageText3;

  public final TextView pinVoltageText6;

  public final TextView pinVoltageText7;

  public final TextView pinVoltageText8;

  public final TextView pinVoltageText9;

  public final TextView powerPinVoltageText;

  public final TextView textView4;

  /**
   * The parameter order must match the argument order in FragmentDiagnosticsBindingImpl, which
   * passes views by slot index. If two TextView parameters are swapped, fields point at the wrong
   * views without any compile error. _localFieldCount is passed straight to ViewDataBinding.
   */
  protected FragmentDiagnosticsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView pinLabel1, TextView pinLabel10, TextView pinLabel11, TextView pinLabel12,
      TextView pinLabel13, TextView pinLabel14, TextView pinLabel15, TextView pinLabel2,
      TextView pinLabel3, TextView pinLabel6, TextView pinLabel7, TextView pinLabel8,
      TextView pinLabel9, TextView pinVoltageText1, TextView pinVoltageText10,
      TextView pinVoltageText11, TextView pinVoltageText12, TextView pinVoltageText13,
      TextView pinVoltageText14, TextView pinVoltageText15, TextView pinVoltageText2,
      TextView pinVoltageText3, TextView pinVoltageText6, TextView pinVoltageText7,
      TextView pinVoltageText8, TextView pinVoltageText9, TextView powerPinVoltageText,
      TextView textView4) {
    super(_bindingComponent, _root, _localFieldCount);
    this.pinLabel1 = pinLabel1;
    this.pinLabel10 = pinLabel10;
    this.pinLabel11 = pinLabel11;
    this.pinLabel12 = pinLabel12;
    this.pinLabel13 = pinLabel13;
    this.pinLabel14 = pinLabel14;
    this.pinLabel15 = pinLabel15;
    this.pinLabel2 = pinLabel2;
    this.pinLabel3 = pinLabel3;
    this.pinLabel6 = pinLabel6;
    this.pinLabel7 = pinLabel7;
    this.pinLabel8 = pinLabel8;
    this.pinLabel9 = pinLabel9;
    this.pinVoltageText1 = pinVoltageText1;
    this.pinVoltageText10 = pinVoltageText10;
    this.pinVoltageText11 = pinVoltageText11;
    this.pinVoltageText12 = pinVoltageText12;
    this.pinVoltageText13 = pinVoltageText13;
    this.pinVoltageText14 = pinVoltageText14;
    this.pinVoltageText15 = pinVoltageText15;
    this.pinVoltageText2 = pinVoltageText2;
    this.pinVoltageText3 = pinVoltageText3;
    this.pinVoltageText6 = pinVoltageText6;
    this.pinVoltageText7 = pinVoltageText7;
    this.pinVoltageText8 = pinVoltageText8;
    this.pinVoltageText9 = pinVoltageText9;
    this.powerPinVoltageText = powerPinVoltageText;
    this.textView4 = textView4;
  }

  @NonNull
  public static FragmentDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true, the inflated layout is added to root. With false, root only supplies
    // layout parameters and the caller attaches the view later.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.fragment_diagnostics and returns the binding for it, cast
    // to this type by the explicit type argument.
    return ViewDataBinding.<FragmentDiagnosticsBinding>inflateInternal(inflater, R.layout.fragment_diagnostics, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, LayoutInflater ignores the layout parameters on the layout's root element
    // until the view is added somewhere.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the returned root view is detached.
    return ViewDataBinding.<FragmentDiagnosticsBinding>inflateInternal(inflater, R.layout.fragment_diagnostics, null, false, component);
  }

  /**
   * The view must be the root of a fragment_diagnostics layout, because bind looks up the binding
   * by that layout id.
   */
  public static FragmentDiagnosticsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentDiagnosticsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds because bind is told the layout id, so it yields a binding for this layout.
    return (FragmentDiagnosticsBinding)bind(component, view, R.layout.fragment_diagnostics);
  }
}
