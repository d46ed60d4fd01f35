package com.velrinor.syslock;

/**
 * Names for the resource ids that MainActivity looks up.
 */
public final class ResourceIds {
    public static final class ViewIds {
        public static final int v_bg = R.id.v_bg;
        public static final int btn_menu = R.id.btn_menu;
        public static final int tv_model = R.id.tv_model;
        public static final int tv_version = R.id.tv_version;
        public static final int tv_state = R.id.tv_state;
        public static final int switch_lock = R.id.switch_lock;
        public static final int mlv_load = R.id.mlv_load;
    }
}
