package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A participant of a process definition: its display name and its id.
 */
@Getter
@AllArgsConstructor
public class ParticipantInfo {

    /**
     * Lombok's constructor takes name, then id; swapping the fields swaps the arguments.
     */
    private final String name;
    private final String id;
}
