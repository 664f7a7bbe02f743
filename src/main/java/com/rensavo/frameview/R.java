package com.rensavo.frameview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int frame_alpha;
        public static final int frame_size;
        public static final int line_color;
        public static final int line_length;
        public static final int line_width;

        private attr() {
        }

        static {
            frame_alpha = 2130903383;
            frame_size = 2130903384;
            line_color = 2130903547;
            line_length = 2130903548;
            line_width = 2130903549;
        }

    }
    public static final class styleable {
        public static final int FrameView_frame_alpha;
        public static final int FrameView_frame_size;
        public static final int FrameView_line_color;
        public static final int FrameView_line_length;
        public static final int FrameView_line_width;
        public static final int[] FrameView;

        private styleable() {
        }

        static {
            int[] attrs = new int[5];
            attrs[0] = 2130903383;
            attrs[1] = 2130903384;
            attrs[2] = 2130903547;
            attrs[3] = 2130903548;
            attrs[4] = 2130903549;
            FrameView = attrs;
            FrameView_frame_alpha = 0;
            FrameView_frame_size = 1;
            FrameView_line_color = 2;
            FrameView_line_length = 3;
            FrameView_line_width = 4;
        }

    }

}
