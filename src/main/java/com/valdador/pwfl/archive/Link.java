package com.valdador.pwfl.archive;

import lombok.Getter;
import lombok.Setter;

/**
 * A link of documents: a set searched across several document classes through link indexes, each
 * joining one index of every class in the link (see {@link LinkConnection}).
 */
@Getter
@Setter
public class Link {

    private Long id;
    /**
     * Name and description hold stored texts that LinkService translates into the user's language.
     */
    private String name;
    private String description;
}
