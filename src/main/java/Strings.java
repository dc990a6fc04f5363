/**
 * Holds the game's user-visible text in two fixed-size arrays addressed by index, so callers
 * depend on each slot's position. OrderSuffix is a separate static helper that gives the English
 * ordinal suffix for a number.
 */
public class Strings {
	/**
	 * Slots are grouped by use: 0-2 button labels, 3-10 dialog title and message pairs, 11-17
	 * loading and start prompts, 18-32 tutorial steps in order, 33-41 error dialog titles and
	 * messages, 42-46 end-of-game statistics labels, 47-51 in-game labels, and 52-53 score upload.
	 * Messages use "\n" for line breaks.
	 */
	public String mStrings[];
	/**
	 * Rank titles run from lowest (0) to highest (21), so a rank number can index this array
	 * directly.
	 */
	public String mRankNames[];

	public Strings() {
		// The sizes must match the highest index assigned below plus one, or the constructor
		// throws ArrayIndexOutOfBoundsException.
		mStrings = new String[54];
		mRankNames = new String[22];
		
		mStrings[0] = "OK";
		mStrings[1] = "YES";
		mStrings[2] = "NO";
		mStrings[3] = "Play Tutorial?";
		mStrings[4] = "Would you like to stop the\ncurrent game to play the tutorial?";
		
		mStrings[5] = "New Game";
		mStrings[6] = "Are you sure you want to end\nthe current game?";
		mStrings[7] = "Changing Skill Level";
		mStrings[8] = "You must start a new game to change\nthe skill level. Ok?";
		mStrings[9] = "Quit Game";
		mStrings[10] = "Are you sure you want to quit?";

		mStrings[11] = "Now Loading ALCHEMY... Please wait...";
		mStrings[12] = "Welcome to Alchemy!";
		mStrings[13] = "PLAY NEW GAME!";
		mStrings[14] = "PLAY TUTORIAL!";
		mStrings[15] = "Click here to play again!";
		mStrings[16] = "Click here to play next board!";
		mStrings[17] = "Click here to start playing!";
		
		// Tutorial texts alternate between an instruction and a "click NEXT" confirmation, ending
		// with the tips text at 32.
		mStrings[18] = "The object of the game is to turn the whole board into GOLD by placing magic RUNES on every square. Now, place your first Rune next to the grey Stone below.";
		mStrings[19] = "Very good! Click the NEXT button below to continue with the tutorial.";
		mStrings[20] = "Each Rune must be placed next to another that's already on the board. In addition, it must match that Rune in either COLOR or SHAPE... or both. Place a few more Runes now.";
		mStrings[21] = "Good work! Click the NEXT button to continue.";
		mStrings[22] = "If you complete an entire ROW or COLUMN of Runes, they will disappear! This scores you points and leaves you more room to work with! Complete the row of Runes now.";
		mStrings[23] = "Good job! Remember, you can complete a line either horizontally or vertically. Now, click NEXT to go on. ";
		mStrings[24] = "If you can't place a Rune, you can DISCARD it. Do this by clicking the Discard button on the left, or by right-clicking your mouse. Discard a Rune now";
		mStrings[25] = "You can discard THREE Runes in a row safely, but the fourth will end the game! Luckily, the Forge cools down with every Rune you place successfully. Place a Rune now and watch the Forge cool off.";
		mStrings[26] = "Very good. Always remember to keep a close eye on the Forge during play. Now, click NEXT to continue.";
		mStrings[27] = "Things get tricky when there are a lot of Runes on the board. Each new Rune must match shape or color with ALL of the Runes it's next to. Here, try to place this Rune below.";
		mStrings[28] = "Nice work! You're almost ready to go! Click NEXT for the last two lessons.";
		mStrings[29] = "Grey STONES are wild cards, and can be placed next to any Rune. Place the Stone below.";
		mStrings[30] = "Finally, watch out for SKULLS. These will destroy any Rune they're placed on. This can work for you, or against you. Place the Skull below on an existing Rune.";
		mStrings[31] = "Excellent! You've completed the tutorial. Press NEXT for some final tips.";
		mStrings[32] = "There are 3 levels of difficulty... each has a greater number of colors and shapes for the Runes, making it harder to place them. However, you will score more points on the higher difficulty levels if you succeed! Can you become a Grand Alchemical Emperor?";
	
		mStrings[33] = "Wrong Place";
		mStrings[34] = "Putting the rune there isn't\ngoing to complete the row!";
		mStrings[35] = "No Discarding";
		mStrings[36] = "You don't need to discard, there\nis a place to put that rune!";
		mStrings[37] = "Invalid Move!";
		mStrings[38] = "All adjacent symbols must be of\nthe same color or shape";
		mStrings[39] = "You must place this symbol next to\nat least one other symbol";
		mStrings[40] = "There is already a symbol in\nthat spot";
		mStrings[41] = "Click on a symbol to remove it";

		mStrings[42] = "Total Game Time";
		mStrings[43] = "Boards Cleared";
		mStrings[44] = "Longest run without discard";
		mStrings[45] = "Final Score";
		mStrings[46] = "Ranking";
		
		mStrings[47] = "Current Ranking";
		mStrings[48] = "Next Rank At";
		mStrings[49] = "Current Game Time";
		mStrings[50] = "Current Score";
		mStrings[51] = "Board Cleared";
		
		mStrings[52] = "Upload Score?";
		mStrings[53] = "High Score";
		
mRankNames[0] = "Cursed";
mRankNames[1] = "Bungler";
mRankNames[2] = "Dabbler";
mRankNames[3] = "Junior Apprentice";
mRankNames[4] = "Apprentice";
mRankNames[5] = "Senior Apprentice";
mRankNames[6] = "Prestidigitator";
mRankNames[7] = "Hedge Wizard";
mRankNames[8] = "Concoctionist";
mRankNames[9] = "Thaumaturge";
mRankNames[10] = "Transmuter";
mRankNames[11] = "Wizard 3rd class";
mRankNames[12] = "Wizard 2nd class";
mRankNames[13] = "Wizard 1st class";
mRankNames[14] = "Grand Wizard";
mRankNames[15] = "Alchemist 3rd class";
mRankNames[16] = "Alchemist 2nd class";
mRankNames[17] = "Alchemist 1st class";
mRankNames[18] = "Master Alchemist";
mRankNames[19] = "Grand Alchemist";
mRankNames[20] = "Supreme Alchemist";
mRankNames[21] = "Grand Alchemical Emperor";
	}

	/**
	 * Returns the suffix for the number alone, without the number itself. Any negative value and
	 * zero give "th", because value % 10 is then between -9 and 0.
	 */
	public static String OrderSuffix(int value) {
		// The tens digit of the last two digits equals 1 for 10-19, so 11, 12, 13 and 112 get "th"
		// rather than "st", "nd" or "rd".
		if ((value % 100) / 10 == 1) return "th";
		// The last digit picks the suffix: 21 gives "st", 102 gives "nd" and 43 gives "rd".
		int t = value % 10;
		switch(t) {
			case 1:
				return "st";
			case 2:
				return "nd";
			case 3:
				return "rd";
			default:
				return "th";
		}
	}


}
