package standin;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissibleBase;

/** Stand-in for the server console as a command sender: an operator, printing "[CONSOLE] text". */
final class StandInConsole extends StandInSender implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
        this.perm = new PermissibleBase(this);
    }

    @Override
    void say(String text) {
        server.print("[CONSOLE] " + text);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
