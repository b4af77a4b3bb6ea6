/*
 * Gives card objects the shared Commands, a way to replace them, and the reader channel
 * underneath.
 */
package com.c10n.scalibur.profile;

import com.c10n.scalibur.Commands;
import com.c10n.scalibur.ReaderChannel;

public interface ProfileContext {

    Commands getCommands();

    void setCommands(Commands cmds);

    ReaderChannel getReaderChannel();

}
