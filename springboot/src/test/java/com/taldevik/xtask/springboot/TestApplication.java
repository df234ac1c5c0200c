package com.taldevik.xtask.springboot;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/**
 * A bare host: every bean of the library comes from TaskAutoConfiguration.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {
}
