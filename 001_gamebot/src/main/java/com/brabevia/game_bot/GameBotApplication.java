package com.brabevia.game_bot;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The start of the program: the main bot, the board-game and doudizhu bots, their scheduled jobs and
 * the web API, all found under this package.
 */
@SpringBootApplication
@EnableScheduling
@EnableAsync
@MapperScan(basePackages = "com.brabevia.game_bot", annotationClass = Mapper.class)
public class GameBotApplication {

    public static void main(String[] args) {
        SpringApplication.run(GameBotApplication.class, args);
    }
}
