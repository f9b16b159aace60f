/*
 * Checks that BY_FILE_NAME orders files by name alone, comparing runs of digits by numeric value
 * and letters without regard to case.
 */
package com.privivel.uploader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NaturalOrderComparatorTest {

    @Test
    void numbersCompareByValueAndTextIgnoresCase() {
        List<File> files = new ArrayList<>(List.of(new File("img10.jpg"), new File("IMG2.jpg"),
                new File("img1.jpg"), new File("a/img002b.jpg")));
        files.sort(NaturalOrderComparator.BY_FILE_NAME);
        // The a/ folder has no effect on the order. After 002 and 2 compare equal, '.' sorts
        // before 'b', so IMG2 comes first.
        assertEquals(List.of("img1.jpg", "IMG2.jpg", "img002b.jpg", "img10.jpg"),
                files.stream().map(File::getName).toList());
    }
}
