package com.melnelor.pcc.query;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the service; the scan covers com.melnelor so that the framework's beans are found too.
 */
@SpringBootApplication(scanBasePackages = "com.melnelor")
public class PccQueryApplication {

    /**
     * Command-line arguments reach Spring, so --name=value can override configured properties.
     */
    public static void main(String[] args) {
        SpringApplication.run(PccQueryApplication.class, args);
    }
}
