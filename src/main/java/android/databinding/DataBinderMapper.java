/*
 * Supplies nothing but a fixed minimum SDK level of 16; it holds no layout lookup methods.
 */
package android.databinding;

/**
 * The class the data-binding compiler writes for an app; ViewDataBinding reads the app's minimum
 * SDK from it. The app's one binding, DashboardItemBinding, is created directly, so no layout
 * lookup is needed.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
}
