package androidx.databinding;

/**
 * Normally written by the data-binding compiler: the app-level mapper that DataBindingUtil
 * creates, handing on to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        // Binding classes for the app's layouts are found only through this added mapper.
        addMapper(new eu.veltero.maxitools.DataBinderMapperImpl());
    }
}
