/*
 * Starts the Spring Boot application, which picks up the forwarding controller through component
 * scanning.
 */
package com.soldalix.forwardapidemo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ForwardApiDemoApplication {

	public static void main(String[] args) {
		SpringApplication.run(ForwardApiDemoApplication.class, args);
	}

}
