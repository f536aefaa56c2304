package jp.co.evrevan.mahjongpop.resources;

public final class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

        public final static int push_icon=0x7f050022;
    }

    public static final class color {
        private color() {
        }

        public final static int colorAccent=0x7f030004;
    }
}
