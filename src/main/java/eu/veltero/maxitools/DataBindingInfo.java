package eu.veltero.maxitools;

/**
 * LayoutBinding LayoutName - class for layout
 * 1) fragment_diagnostics - "eu.veltero.maxitools.databinding.FragmentDiagnosticsBindingImpl"
 */
@SuppressWarnings("unused")
public class DataBindingInfo {}
