package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Holds commands in two slots: commands[0] fires on key -6 and commands[1] on key -7.
 */
public class GameCanvas extends FullCanvas {
    public CanvasListener handler;
    private CommandListener commandListener;
    public Command[] commands = new Command[2];

    public void paint(Graphics g) {
	if(handler != null)
	    renderGame(g);
    }

    public void renderGame(Graphics g) {
	if(handler != null)
	    handler.render(g);
    }

    // if the listener hasn't yet handled the key input (no command),
    // forward it to the game handler
    public void keyPressed(int key) {
	if(commandListener != null) {
	    if(key == -6) {
		if(commands[0] != null) {
		    commandListener.commandAction(commands[0], this);
		    return;
		}
	    } else if(key == -7) {
		if(commands[1] != null) {
		    commandListener.commandAction(commands[1], this);
		    return;
		}
	    }
	}

	// Keys -6 and -7 stop here even when their slot is empty or no listener is set.
	if(key != -6 && key != -7) {
	    if(handler != null)
		handler.keyPress(key);
	}
    }

    public void keyReleased(int key) {
	// Same filter as keyPressed, so the handler never gets a release without its press.
	if(key != -6 && key != -7) {
	    if(handler != null)
		handler.keyRelease(key);
	}
    }

    public void setCommandListener(CommandListener cl) {
	commandListener = cl;
    }

    /**
     * When both slots are already taken, the command is dropped without notice.
     */
    public void addCommand(Command c) {
	int commandType = c.getCommandType();
	// add OK to the left softkey if it's not occupied
	if(commandType == Command.OK &&
	   commands[0] == null) {
	    commands[0] = c;
	    return;
	}
	// add EXIT, CANCEL, STOP and BACK to the right softkey
	if((commandType == Command.EXIT || commandType == Command.CANCEL ||
	   commandType == Command.STOP || commandType == Command.BACK) &&
	   commands[1] == null) {
	    commands[1] = c;
	    return;
	}

	// add the command to the first unoccupied softkey
	for(int i = 0; i < commands.length; i++) {
	    if(commands[i] == null) {
		commands[i] = c;
		return;
	    } else if(commands[i] == c)
		// command already exists
		return;
	}
    }

    /**
     * Compares by identity and clears every slot holding c.
     */
    public void removeCommand(Command c) {
	for(int i = 0; i < commands.length; i++) {
	    if(commands[i] == c)
		commands[i] = null;
	}
    }

    public boolean isOpaque() {
	return false;
    }
}
