/*
 * Constant string tables for the trivia UI: end-of-score remarks, main menu labels, help submenu
 * labels and reset choices.
 */
package unnamed;

public class TextResources {
    /**
     * Fifteen remarks that run from mocking to praising; the "\n \n" pairs put a space-only line
     * between a quote and its attribution.
     */
    public static final String[] scoreMessages = {
	"You are performing as if the questions were written in Elvish.",
	"\"Wicked!  Tricksy!  False!\"\n \n- Gollum",
	"According to your score you would not survive long in any realm of Middle Earth.",
	"Perhaps your judgment has been clouded by the impending threat of Sauron.  Concentrate and you will score better.",
	"The average Orc would score higher.",
	"Your knowledge of Middle Earth seems to extend only slightly beyond The Shire.",
	"A great wizard of intelligence you are not, but you might make a good Ranger.",
	"Your average performance thus far places you on an intellectual par with Merry and Pippen.",
	"Stay true, do not succumb to the power of The One Ring and you may achieve trivia greatness.",
	"If Frodo could bear the ring, then you can bear to answer more questions correctly.",
	"Hail, the great trivia wizard!  The King, Aragorn, requests your wise counsel.",
	"\"Well done, my precious.\"\n \n - Gollum",
	"Your score might have been deserved of mention at the Council of Elrond.",
	"\"Sauron fears you, and your knowledge of Middle Earth.\" - Gandalf",
	"The knowledge gathered by the Eye of Sauron seems a mere blink compared to your trivia performance."
    };

    /**
     * Five main menu labels, with Exit last.
     */
    public static final String[] menuItems = {"Play", "Score", "Options", "Help", "Exit"};
    /**
     * Four help labels, with Back last.
     */
    public static final String[] helpItems = {"General", "About", "Legal", "Back"};
    public static final String[] resetOptions = {"Reset score"};
}
