package com.privivel.uploader.model;

public class City extends NamedRecord {
}
