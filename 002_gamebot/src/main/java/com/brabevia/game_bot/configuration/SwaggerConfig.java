/*
 * Publishes one OpenAPI bean whose Info block supplies the title, version, description and contact
 * shown in the generated API documentation, while the endpoints themselves come from the annotated
 * controllers.
 */
package com.brabevia.game_bot.configuration;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SwaggerConfig {

  @Bean
  public OpenAPI customOpenAPI() {
    return new OpenAPI()
        .info(new Info()
            .title("BOT API 文档")      // 文档标题
            .version("v1.0")          // 版本号
            .description("这是 BOT 项目的接口文档")  // 描述
            .contact(new Contact()
                .name("bot-team")
                .email("support@bot.example")
            )
        );
  }
}
