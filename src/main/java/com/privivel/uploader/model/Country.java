package com.privivel.uploader.model;

public class Country extends NamedRecord {
}
