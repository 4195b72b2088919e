/*
 * Looks up attachments by id and creates a record for a file name, returning the new id.
 */
package com.brabevia.game_bot.service;

import com.brabevia.game_bot.models.attach.AttachModel;

public interface AttachService {
    AttachModel queryAttachById(Long id);

    Long create(String fileName);

    }
