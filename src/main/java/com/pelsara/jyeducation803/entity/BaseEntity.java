package com.pelsara.jyeducation803.entity;

/**
 * An entity without data; RegisterChildsys2 holds one as its registration info.
 */
public class BaseEntity {
}
