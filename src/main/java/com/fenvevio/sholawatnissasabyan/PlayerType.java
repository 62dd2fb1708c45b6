package com.fenvevio.sholawatnissasabyan;

/** How podcast tracks are played: streamed, or downloaded first. */
public enum PlayerType { STREAM, DOWNLOAD }
