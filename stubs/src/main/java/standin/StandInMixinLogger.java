// Stand-in: part of the stand-in host that does Fabric Loader's job of applying mixins.
package standin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/** Mixin's logger, sent to slf4j (Mixin's messages use the same {} placeholders). */
final class StandInMixinLogger extends LoggerAdapterAbstract {

    private final Logger log;

    StandInMixinLogger(String id) {
        super(id);
        this.log = LoggerFactory.getLogger(id);
    }

    @Override
    public String getType() {
        return "slf4j (stand-in)";
    }

    @Override
    public void log(Level level, String message, Object... params) {
        switch (level) {
            // slf4j has no FATAL level, so FATAL messages are logged at ERROR and can't be told
            // apart from ERROR in the output.
            case FATAL, ERROR -> log.error(message, params);
            case WARN -> log.warn(message, params);
            case INFO -> log.info(message, params);
            case DEBUG -> log.debug(message, params);
            case TRACE -> log.trace(message, params);
        }
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        switch (level) {
            case FATAL, ERROR -> log.error(message, t);
            case WARN -> log.warn(message, t);
            case INFO -> log.info(message, t);
            case DEBUG -> log.debug(message, t);
            case TRACE -> log.trace(message, t);
        }
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t, t);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log.error("Throwing " + t, t);
        return t;
    }
}
