package com.valdador.pwfl.archive;

import lombok.Getter;
import lombok.Setter;

/**
 * A storage device of the archive: the directory under which the files of the document classes
 * assigned to it are kept. The path ends with a separator.
 */
@Getter
@Setter
public class Device {

    private Long id;
    private String name;
    /**
     * The class directory from DocumentClassService.getFullPathForDocClass goes below it, e.g.
     * "12/" for class 12.
     */
    private String devicePath;
}
