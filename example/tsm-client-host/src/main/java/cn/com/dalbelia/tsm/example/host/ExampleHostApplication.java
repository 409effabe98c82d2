/*
 * Starts the example host as a Spring Boot app, so tsm-client's beans load alongside its
 * controller and record beans.
 */
package cn.com.dalbelia.tsm.example.host;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例宿主应用：加入 tsm-client 的 Spring Boot web 应用
 */
@SpringBootApplication
public class ExampleHostApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleHostApplication.class, args);
    }
}
