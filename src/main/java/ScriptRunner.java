import javax.microedition.lcdui.Image;

final class ScriptRunner {

	/**
	 * Script opcodes for asset loading and initialization
	 */
	final short[] opcodes = new short[] { 0, 0, 1, 0, 0, 1, 1, 16, 0, 2, 3, 0, 3, 1, 3, 2, 3, 3, 3, 4, 1, 2, 1, 3, 1, 9, 1, 4, 1, 14, 1, 5, 1, 7, 1, 10, 1, 11, 1, 12, 1, 13, 1, 6,
		1, 45, 2, 17, 17, 44, 1, 18, 1, 19, 1, 20, 2, 21, 31, 37, 2, 22, 32, 38, 2, 23, 33, 39, 2, 24, 34, 40, 2, 25, 35, 41, 2, 26, 36, 42, 1, 27, 1, 28, 1, 29, 4, 0 };
	/**
	 * Array of all image resource paths
	 */
	final String[] resourcePaths = new String[] { "/logo", "/splash", "/tableL", "/tableR", "/cards", "/chips", "/panels", "/player_panel", "/showdown_background", "/showdown_panel",
		"/stage_panel", "/stage_divider", "/stage_card", "/ingame_menu", "/ghost_cards", "/fe_background", "/fe_logo", "/fe_card", "/fe_backcards", "/fe_numbers", "/fe_suits", "/fe_AD",
		"/fe_JC", "/fe_KH", "/fe_KD", "/fe_AC", "/fe_AS", "/tabr", "/tabb", "/taby", "/tabw", "/chip2", "/chip1", "/chip6", "/chip4", "/chip5", "/chip3", "/cash3", "/cash4", "/cash6", "/cash1",
		"/cash2", "/cash5", "/trophey", "/trophey_icon", "/arrows", "/chips_live", "/WPT" };
	/**
	 * Font resources paths
	 */
	final String[] fontPaths = new String[] { "/fntlw", "/fntlr", "/fntsw", "/fntsr", "/fntsb" };
	/**
	 * Script runner operation status
	 */
	int result;
	int pc = 0;

	public ScriptRunner() {
		this.result = 0;
	}

	/**
	 * Run and execute next loading resource command
	 */
	public final int runNext() {
		// Once opcode 4 sets the result to -1, every later call returns -1 without moving on.
		if (this.pc >= this.opcodes.length || this.result == -1) {
			return -1;
		}

		short opcode = this.opcodes[this.pc++];
		short arg1 = this.opcodes[this.pc++];
		switch (opcode) {
			case 0: {
				// Opcode 0 stores a stage number; stage 1 starts the timer and stage 2 drops image
				// 0.
				this.result = arg1;
				switch (this.result) {
					case 1:
						StudGameCanvas.splashStart = System.currentTimeMillis();
						break;
					case 2:
						StudGameCanvas.images[0] = null;
				}
				break;
			}
			case 1: {
				loadImage(arg1);
				Runtime.getRuntime().freeMemory();
				break;
			}
			case 2: {
				short arg2 = this.opcodes[this.pc++];
				short arg3 = this.opcodes[this.pc++];
				// Table levels 0 and 1 share the first image, 2 takes the second and 3 the third.
				switch (StudGameCanvas.appliedTableLevel) {
					case 0:
					case 1:
						loadImage(arg1);
						break;
					case 2:
						loadImage(arg2);
						break;
					case 3:
						loadImage(arg3);
						break;
					default:
						break;
				}
				break;
			}
			case 3: {
				// The argument is both the index into fontPaths and the choice of font field.
				switch (arg1) {
					case 0:
						StudGameCanvas.menuFontNormal = new BitmapFont(fontPaths[arg1]);
						break;
					case 1:
						StudGameCanvas.menuFontSelected = new BitmapFont(fontPaths[arg1]);
						break;
					case 2:
						StudGameCanvas.textFont = new BitmapFont(fontPaths[arg1]);
						break;
					case 3:
						StudGameCanvas.textFontHighlight = new BitmapFont(fontPaths[arg1]);
						break;
					case 4:
						StudGameCanvas.labelFont = new BitmapFont(fontPaths[arg1]);
				}
				Runtime.getRuntime().freeMemory();
				break;
			}
			case 4:
				this.result = -1;
		}

		System.gc();
		return this.result;
	}

	/**
	 * Load a PNG image from the resource paths table using its index
	 * 
	 * @param resIndex the index of the image in the resource paths table
	 */
	final void loadImage(int resIndex) {
		String resourcePath = this.resourcePaths[resIndex] + ".png";
		try {
			// A failed load leaves a null entry instead of stopping the script.
			StudGameCanvas.images[resIndex] = Image.createImage(resourcePath);
		} catch (Exception exception) {
			StudGameCanvas.images[resIndex] = null;
		}
	}

	/**
	 * Obtain the resources loading progress, a value between 0 and 256
	 * 
	 * @return progress loading amount between 0 and 256
	 */
	public final int getProgress() {
		// With 92 entries and pc at 46, this gives 46 * 256 / 92 = 128, half done.
		return (this.pc << 8) / this.opcodes.length;
	}
}
