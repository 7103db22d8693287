package jack.advancedwidgets;

/**
 * Utility class to access resources at runtime
 */
public final class R {

	private R() {
	}

	/**
	 * Utility class to access attributes at runtime
	 */
	public static final class attr {

		private attr() {
		}

		public static final int advanced_text_view_theme = 0x7f030000;
		public static final int color_on_click = 0x7f030011;
		public static final int default_font = 0x7f030018;
		public static final int enable_translations = 0x7f030019;
		public static final int is_html = 0x7f030039;
		public static final int max_font_size = 0x7f030044;
		public static final int min_font_size = 0x7f030045;
		public static final int stretch_to_fill = 0x7f030059;
		public static final int stretch_to_fill_height = 0x7f03005a;
		public static final int stretch_to_fill_width = 0x7f03005b;
		public static final int ttf_name = 0x7f030063;
		public static final int upper_case = 0x7f030065;

	}

	/**
	 * Utility class to access strings at runtime
	 */
	public static final class string
	{

		private string() {
		}

		public static final int app_name = 0x7f0d000b;

	}

	/**
	 * Utility class to access attribute id's at runtime
	 */
	public static final class styleable
	{

		private styleable() {
		}

		public static final int AdvancedButton_advanced_text_view_theme = 0x00000000;
		public static final int AdvancedButton_color_on_click = 0x00000001;
		public static final int AdvancedButton_default_font = 0x00000002;
		public static final int AdvancedButton_enable_translations = 0x00000003;
		public static final int AdvancedButton_is_html = 0x00000004;
		public static final int AdvancedButton_stretch_to_fill_width = 0x00000005;
		public static final int AdvancedButton_ttf_name = 0x00000006;
		public static final int[] AdvancedButton = new int[]{0x7f030000, 0x7f030011, 0x7f030018, 0x7f030019, 0x7f030039, 0x7f03005b, 0x7f030063};
		
		public static final int AdvancedCheckBox_advanced_text_view_theme = 0x00000000;
		public static final int AdvancedCheckBox_color_on_click = 0x00000001;
		public static final int AdvancedCheckBox_default_font = 0x00000002;
		public static final int AdvancedCheckBox_enable_translations = 0x00000003;
		public static final int AdvancedCheckBox_is_html = 0x00000004;
		public static final int AdvancedCheckBox_stretch_to_fill_width = 0x00000005;
		public static final int AdvancedCheckBox_ttf_name = 0x00000006;
		public static final int[] AdvancedCheckBox = new int[]{0x7f030000, 0x7f030011, 0x7f030018, 0x7f030019, 0x7f030039, 0x7f03005b, 0x7f030063};
		
		public static final int AdvancedEditText_advanced_text_view_theme = 0x00000000;
		public static final int AdvancedEditText_color_on_click = 0x00000001;
		public static final int AdvancedEditText_default_font = 0x00000002;
		public static final int AdvancedEditText_enable_translations = 0x00000003;
		public static final int AdvancedEditText_is_html = 0x00000004;
		public static final int AdvancedEditText_stretch_to_fill_width = 0x00000005;
		public static final int AdvancedEditText_ttf_name = 0x00000006;
		public static final int[] AdvancedEditText = new int[]{0x7f030000, 0x7f030011, 0x7f030018, 0x7f030019, 0x7f030039, 0x7f03005b, 0x7f030063};
		
		public static final int AdvancedParent_advanced_text_view_theme = 0x00000000;
		public static final int AdvancedParent_color_on_click = 0x00000001;
		public static final int AdvancedParent_default_font = 0x00000002;
		public static final int AdvancedParent_enable_translations = 0x00000003;
		public static final int AdvancedParent_is_html = 0x00000004;
		public static final int AdvancedParent_max_font_size = 0x00000005;
		public static final int AdvancedParent_min_font_size = 0x00000006;
		public static final int AdvancedParent_stretch_to_fill = 0x00000007;
		public static final int AdvancedParent_stretch_to_fill_height = 0x00000008;
		public static final int AdvancedParent_stretch_to_fill_width = 0x00000009;
		public static final int AdvancedParent_ttf_name = 0x0000000a;
		public static final int AdvancedParent_upper_case = 0x0000000b;
		public static final int[] AdvancedParent = new int[]{0x7f030000, 0x7f030011, 0x7f030018, 0x7f030019, 0x7f030039, 0x7f030044, 0x7f030045, 0x7f030059, 0x7f03005a, 0x7f03005b, 0x7f030063, 0x7f030065};
		
		public static final int AdvancedTextView_advanced_text_view_theme = 0x00000000;
		public static final int AdvancedTextView_color_on_click = 0x00000001;
		public static final int AdvancedTextView_default_font = 0x00000002;
		public static final int AdvancedTextView_enable_translations = 0x00000003;
		public static final int AdvancedTextView_is_html = 0x00000004;
		public static final int AdvancedTextView_max_font_size = 0x00000005;
		public static final int AdvancedTextView_min_font_size = 0x00000006;
		public static final int AdvancedTextView_stretch_to_fill_height = 0x00000007;
		public static final int AdvancedTextView_stretch_to_fill_width = 0x00000008;
		public static final int AdvancedTextView_ttf_name = 0x00000009;
		public static final int AdvancedTextView_upper_case = 0x0000000a;
		public static final int[] AdvancedTextView = new int[]{0x7f030000, 0x7f030011, 0x7f030018, 0x7f030019, 0x7f030039, 0x7f030044, 0x7f030045, 0x7f03005a, 0x7f03005b, 0x7f030063, 0x7f030065};
	}
	
	/**
	 * Utility class to access dimension values at runtime
	 */
	public static final class dimen
	{

		private dimen() {
		}

		public static final int dp_1 = 0x7f06001b;

	}
}
