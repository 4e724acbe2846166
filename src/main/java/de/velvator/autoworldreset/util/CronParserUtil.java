package de.velvator.autoworldreset.util;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Berechnet aus einem Cron-Ausdruck mit 5 Feldern (Minute Stunde Tag Monat Wochentag)
 * die Zeit bis zur nächsten Ausführung.
 */
public class CronParserUtil {

    private static final CronParser PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX));

    /**
     * Returns null for an expression that cannot be parsed. The delay is counted from the start of the current
     * second, so it holds whole seconds and a task planned with it never runs before the time it is due.
     */
    public static Duration parseCronToDelay(String cron) {
        try {
            ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS);
            return ExecutionTime.forCron(PARSER.parse(cron)).timeToNextExecution(now).orElse(null);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
