package com.privivel.uploader.model;

public class State extends NamedRecord {
}
