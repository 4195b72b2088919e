-- Tables of the main bot (mappers under com/brabevia/game_bot/dao). Times are epoch milliseconds
-- (BIGINT). Money is kept as text: the code does all arithmetic on it in Java (BigInteger /
-- BigDecimal strings, values can grow past DECIMAL's 65 digits), and the statements only compare
-- it for equality (optimistic updates) or cut digits off its right end (the /clear command).

CREATE TABLE IF NOT EXISTS users (
    id                BIGINT       NOT NULL AUTO_INCREMENT,
    user_id           BIGINT       NOT NULL,
    username          VARCHAR(255) NULL,
    base64_username   VARCHAR(512) CHARACTER SET ascii COLLATE ascii_bin NULL,
    first_name        VARCHAR(255) NULL,
    base64_first_name VARCHAR(512) CHARACTER SET ascii COLLATE ascii_bin NULL,
    last_name         VARCHAR(255) NULL,
    base64_last_name  VARCHAR(512) CHARACTER SET ascii COLLATE ascii_bin NULL,
    title             VARCHAR(255) NULL,
    base64_title      VARCHAR(512) CHARACTER SET ascii COLLATE ascii_bin NULL,
    last_sign         BIGINT       NULL,
    total_count       BIGINT       NOT NULL DEFAULT 0,
    win_count         BIGINT       NOT NULL DEFAULT 0,
    create_time       BIGINT       NOT NULL DEFAULT 0,
    modify_time       BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_users_user_id (user_id),
    KEY idx_users_win_count (win_count),
    KEY idx_users_base64_first_name (base64_first_name(64)),
    KEY idx_users_base64_last_name (base64_last_name(64))
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS account (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    user_id     BIGINT       NOT NULL,
    cash        VARCHAR(255) NOT NULL DEFAULT '0',
    deposit     VARCHAR(255) NOT NULL DEFAULT '0',
    frozen      VARCHAR(255) NOT NULL DEFAULT '0',
    red_pack    VARCHAR(255) NOT NULL DEFAULT '0',
    create_time BIGINT       NOT NULL DEFAULT 0,
    modify_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_account_user_id (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS bot_account (
    id           BIGINT       NOT NULL AUTO_INCREMENT,
    chat_id      BIGINT       NOT NULL,
    type         VARCHAR(64)  NOT NULL,
    cash         VARCHAR(255) NOT NULL DEFAULT '0',
    display_name VARCHAR(512) NULL,
    total_count  BIGINT       NOT NULL DEFAULT 0,
    win_count    BIGINT       NOT NULL DEFAULT 0,
    create_time  BIGINT       NOT NULL DEFAULT 0,
    modify_time  BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_bot_account_chat_type (chat_id, type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS money_transfer (
    id                    BIGINT       NOT NULL AUTO_INCREMENT,
    user_id               BIGINT       NOT NULL,
    be_transfered_user_id BIGINT       NOT NULL,
    money                 VARCHAR(255) NOT NULL,
    real_money            VARCHAR(255) NULL,
    type                  VARCHAR(64)  NULL,
    create_time           BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_money_transfer_user (user_id, type),
    KEY idx_money_transfer_be_transfered (be_transfered_user_id, type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ad (
    id          BIGINT        NOT NULL AUTO_INCREMENT,
    type        VARCHAR(128)  NOT NULL,
    link        VARCHAR(4096) NULL,
    expire_time BIGINT        NULL,
    create_time BIGINT        NOT NULL DEFAULT 0,
    modify_time BIGINT        NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_ad_type (type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS event (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    uuid        VARCHAR(64)  NOT NULL,
    type        VARCHAR(64)  NULL,
    status      VARCHAR(32)  NOT NULL,
    extra_info  TEXT         NULL,
    version     INT          NOT NULL DEFAULT 0,
    create_time BIGINT       NOT NULL DEFAULT 0,
    modify_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_event_uuid (uuid),
    KEY idx_event_status (status, version)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS game (
    id               BIGINT       NOT NULL AUTO_INCREMENT,
    user_id          BIGINT       NULL,
    type             VARCHAR(64)  NOT NULL,
    uuid             VARCHAR(64)  NOT NULL,
    status           VARCHAR(32)  NOT NULL,
    participants     INT          NOT NULL DEFAULT 0,
    extra_info       MEDIUMTEXT   NULL,
    chat_id          BIGINT       NULL,
    message_id       INT          NULL,
    end_page_refresh INT          NOT NULL DEFAULT 0,
    deleted          TINYINT      NOT NULL DEFAULT 0,
    lang             VARCHAR(32)  NULL,
    create_time      BIGINT       NOT NULL DEFAULT 0,
    modify_time      BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_game_uuid (uuid),
    KEY idx_game_chat_type (chat_id, type, status),
    KEY idx_game_status_modify (status, modify_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS game_switch (
    id          BIGINT      NOT NULL AUTO_INCREMENT,
    type        VARCHAR(128) NOT NULL,
    switch_on   VARCHAR(16) NULL,
    create_time BIGINT      NOT NULL DEFAULT 0,
    modify_time BIGINT      NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_game_switch_type (type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS pre_start (
    id          BIGINT      NOT NULL AUTO_INCREMENT,
    uuid        VARCHAR(64) NOT NULL,
    chat_id     VARCHAR(64) NOT NULL,
    create_time BIGINT      NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_pre_start_uuid (uuid),
    KEY idx_pre_start_chat (chat_id, create_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS red_pack (
    id                BIGINT       NOT NULL AUTO_INCREMENT,
    user_id           BIGINT       NOT NULL,
    uuid              VARCHAR(64)  NOT NULL,
    red_pack          VARCHAR(255) NOT NULL DEFAULT '0',
    original_red_pack VARCHAR(255) NOT NULL DEFAULT '0',
    total             INT          NOT NULL DEFAULT 0,
    mode              VARCHAR(32)  NULL,
    lang              VARCHAR(32)  NULL,
    chat_id           BIGINT       NULL,
    message_id        INT          NULL,
    create_time       BIGINT       NOT NULL DEFAULT 0,
    modify_time       BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_red_pack_uuid (uuid),
    KEY idx_red_pack_user (user_id),
    KEY idx_red_pack_create_time (create_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One claim per user and pack: a second concurrent grab fails with a duplicate key.
CREATE TABLE IF NOT EXISTS red_pack_ask (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    user_id     BIGINT       NOT NULL,
    uuid        VARCHAR(64)  NOT NULL,
    red_pack    VARCHAR(255) NOT NULL,
    create_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_red_pack_ask_uuid_user (uuid, user_id),
    KEY idx_red_pack_ask_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_config (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    `key`       VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_bin NOT NULL,
    `value`     MEDIUMTEXT   NULL,
    create_time BIGINT       NOT NULL DEFAULT 0,
    modify_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_sys_config_key (`key`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One bet row per user and game.
CREATE TABLE IF NOT EXISTS yc_game (
    id             BIGINT       NOT NULL AUTO_INCREMENT,
    user_id        BIGINT       NOT NULL,
    uuid           VARCHAR(64)  NOT NULL,
    version        INT          NOT NULL DEFAULT 0,
    choose         VARCHAR(1024) NULL,
    bet_cash       VARCHAR(255) NOT NULL DEFAULT '0',
    stage          VARCHAR(32)  NOT NULL,
    result_status  VARCHAR(32)  NULL,
    money_transfer VARCHAR(255) NULL,
    extra_info     MEDIUMTEXT   NULL,
    create_time    BIGINT       NOT NULL DEFAULT 0,
    modify_time    BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_yc_game_uuid_user (uuid, user_id),
    KEY idx_yc_game_user (user_id, result_status, create_time),
    KEY idx_yc_game_stage (stage)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS yc_result (
    id          BIGINT      NOT NULL AUTO_INCREMENT,
    uuid        VARCHAR(64) NOT NULL,
    result      MEDIUMTEXT  NULL,
    create_time BIGINT      NOT NULL DEFAULT 0,
    modify_time BIGINT      NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_yc_result_uuid (uuid),
    KEY idx_yc_result_create_time (create_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Part 002's own tables.

-- One pending command per user.
CREATE TABLE IF NOT EXISTS action (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    user_id     BIGINT       NOT NULL,
    command     VARCHAR(64)  NULL,
    extra_info  TEXT         NULL,
    create_time BIGINT       NOT NULL DEFAULT 0,
    modify_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_action_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS address (
    id              BIGINT       NOT NULL AUTO_INCREMENT,
    user_id         BIGINT       NOT NULL,
    address         VARCHAR(255) NOT NULL,
    default_address INT          NOT NULL DEFAULT 0,
    create_time     BIGINT       NOT NULL DEFAULT 0,
    modify_time     BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_address_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS attach (
    id          BIGINT        NOT NULL AUTO_INCREMENT,
    file_name   VARCHAR(1024) NULL,
    create_time BIGINT        NOT NULL DEFAULT 0,
    modify_time BIGINT        NOT NULL DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dice (
    id            BIGINT       NOT NULL AUTO_INCREMENT,
    game_id       VARCHAR(64)  NOT NULL,
    user_id       BIGINT       NOT NULL,
    status        VARCHAR(32)  NOT NULL,
    win           VARCHAR(255) NULL,
    bet_info      TEXT         NULL,
    out_come      VARCHAR(1024) NULL,
    match_bet_ids VARCHAR(1024) NULL,
    create_time   BIGINT       NOT NULL DEFAULT 0,
    modify_time   BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_dice_game_id (game_id),
    KEY idx_dice_user_status (user_id, status)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One bet row per round and user.
CREATE TABLE IF NOT EXISTS dice_global (
    id            BIGINT       NOT NULL AUTO_INCREMENT,
    number        INT          NOT NULL,
    user_id       BIGINT       NOT NULL,
    status        VARCHAR(32)  NOT NULL,
    win           VARCHAR(255) NULL,
    bet_info      TEXT         NULL,
    match_bet_ids VARCHAR(1024) NULL,
    create_time   BIGINT       NOT NULL DEFAULT 0,
    modify_time   BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_dice_global_number_user (number, user_id),
    KEY idx_dice_global_user_status (user_id, status),
    KEY idx_dice_global_status_time (status, create_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One row per round number.
CREATE TABLE IF NOT EXISTS dice_global_result (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    number      INT          NOT NULL,
    status      VARCHAR(32)  NOT NULL,
    result      VARCHAR(1024) NULL,
    open_time   BIGINT       NULL,
    create_time BIGINT       NOT NULL DEFAULT 0,
    modify_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_dice_global_result_number (number),
    KEY idx_dice_global_result_status (status)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- One statistics row per user.
CREATE TABLE IF NOT EXISTS dice_statistic (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    user_id     BIGINT       NOT NULL,
    total_count INT          NOT NULL DEFAULT 0,
    win_count   INT          NOT NULL DEFAULT 0,
    total_bet   VARCHAR(255) NOT NULL DEFAULT '0',
    win_bet     VARCHAR(255) NOT NULL DEFAULT '0',
    create_time BIGINT       NOT NULL DEFAULT 0,
    modify_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_dice_statistic_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dice_global_statistic (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    user_id     BIGINT       NOT NULL,
    total_count INT          NOT NULL DEFAULT 0,
    win_count   INT          NOT NULL DEFAULT 0,
    total_bet   VARCHAR(255) NOT NULL DEFAULT '0',
    win_bet     VARCHAR(255) NOT NULL DEFAULT '0',
    create_time BIGINT       NOT NULL DEFAULT 0,
    modify_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_dice_global_statistic_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- tx_code 0: the transfer is not recognized yet.
CREATE TABLE IF NOT EXISTS money_take (
    id           BIGINT       NOT NULL AUTO_INCREMENT,
    tx_id        VARCHAR(128) NOT NULL,
    tx_code      INT          NOT NULL DEFAULT 0,
    user_id      BIGINT       NOT NULL,
    money        VARCHAR(255) NOT NULL,
    from_address VARCHAR(255) NULL,
    to_address   VARCHAR(255) NULL,
    create_time  BIGINT       NOT NULL DEFAULT 0,
    modify_time  BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_money_take_tx_id (tx_id),
    KEY idx_money_take_user (user_id),
    KEY idx_money_take_tx_code (tx_code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS orders (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    user_id     BIGINT       NOT NULL,
    order_id    VARCHAR(128) NOT NULL,
    money       VARCHAR(255) NOT NULL,
    money_type  VARCHAR(32)  NULL,
    extra_info  TEXT         NULL,
    state       VARCHAR(32)  NOT NULL,
    create_time BIGINT       NOT NULL DEFAULT 0,
    modify_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_orders_order_id (order_id),
    KEY idx_orders_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS pre_order (
    id          BIGINT      NOT NULL AUTO_INCREMENT,
    user_id     BIGINT      NOT NULL,
    type        VARCHAR(64) NOT NULL,
    data        MEDIUMTEXT  NULL,
    create_time BIGINT      NOT NULL DEFAULT 0,
    modify_time BIGINT      NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_pre_order_user (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS premium_req (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    req_id      VARCHAR(128) NOT NULL,
    month       INT          NULL,
    user_id     BIGINT       NULL,
    act_user_id BIGINT       NULL,
    level_key   VARCHAR(128) NULL,
    req_data    TEXT         NULL,
    message_id  INT          NULL,
    status      VARCHAR(32)  NOT NULL,
    version     INT          NOT NULL DEFAULT 0,
    create_time BIGINT       NOT NULL DEFAULT 0,
    modify_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_premium_req_req_id (req_id),
    KEY idx_premium_req_status (status, version, modify_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS stars_req (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    req_id      VARCHAR(128) NOT NULL,
    month       INT          NULL,
    user_id     BIGINT       NULL,
    act_user_id BIGINT       NULL,
    level_key   VARCHAR(128) NULL,
    name        VARCHAR(255) NULL,
    message_id  INT          NULL,
    status      VARCHAR(32)  NOT NULL,
    version     INT          NOT NULL DEFAULT 0,
    create_time BIGINT       NOT NULL DEFAULT 0,
    modify_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_stars_req_req_id (req_id),
    KEY idx_stars_req_status (status, version, modify_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS top_rank (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    top_one     VARCHAR(255) NULL,
    top_two     VARCHAR(255) NULL,
    top_three   VARCHAR(255) NULL,
    create_time BIGINT       NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_top_rank_create_time (create_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- The doudizhu bot (mappers under com/brabevia/game_bot/doudizhu/dao). A table (ddz_game) has up to
-- three seats (ddz_game_item); hands and the extra info (base call, bottom cards) are JSON. A new
-- player starts with a score of 10, which gives a base call of 1.
CREATE TABLE IF NOT EXISTS ddz_game (
    id          BIGINT      NOT NULL AUTO_INCREMENT,
    user_id     BIGINT      NOT NULL,
    chat_id     BIGINT      NOT NULL,
    status      VARCHAR(16) NOT NULL,
    extra_info  TEXT        NULL,
    create_time BIGINT      NOT NULL DEFAULT 0,
    modify_time BIGINT      NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_ddz_game_user_chat (user_id, chat_id),
    KEY idx_ddz_game_status_modify_time (status, modify_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ddz_game_item (
    id          BIGINT      NOT NULL AUTO_INCREMENT,
    game_id     BIGINT      NOT NULL,
    user_id     BIGINT      NOT NULL,
    role        VARCHAR(16) NULL,
    call_status VARCHAR(16) NULL,
    bet_score   INT         NOT NULL DEFAULT 0,
    result      VARCHAR(16) NULL,
    cards       TEXT        NULL,
    create_time BIGINT      NOT NULL DEFAULT 0,
    modify_time BIGINT      NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_ddz_game_item_game_user (game_id, user_id),
    KEY idx_ddz_game_item_user_id (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ddz_score (
    id          BIGINT NOT NULL AUTO_INCREMENT,
    user_id     BIGINT NOT NULL,
    score       INT    NOT NULL DEFAULT 10,
    create_time BIGINT NOT NULL DEFAULT 0,
    modify_time BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (id),
    UNIQUE KEY uk_ddz_score_user_id (user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
