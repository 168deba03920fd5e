package com.torlavex.festival.dataaccess;

/**
 * The access to a repository's discussion data that a discussions object reads through.
 */
public interface DiscussionsAccessObject
{
}
