/*
 * Spring configuration that component-scans everything under com.taldevik.xtask and supplies a
 * jOOQ Settings bean, logging once when it is constructed.
 */
package com.taldevik.xtask.domain.configuration;

import org.jooq.conf.Settings;
import org.jooq.conf.SettingsTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = "com.taldevik.xtask")
public class TaskAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(TaskAutoConfiguration.class);

    public TaskAutoConfiguration(){
        log.info("TaskAutoConfiguration initialized");
    }

    @Bean
    public Settings createDefaultJooqSettings() {
        final Settings settings = SettingsTools.defaultSettings();
        // Schema names are left out of rendered SQL, so queries use bare table names and resolve
        // against the connection's current schema.
        settings.setRenderSchema(false);
        return settings;
    }

}
