/**
 * Describes the different compression modes available.
 */
public interface DeflateConfig {

  // largest length of a stored block
  int maxStoredLength = Math.min(65535, 65531);

  // Stores the actions to take for a given compression level
  int[] configGoodLength = {
    0, /* 0 */
    4, /* 1 */
    4, /* 2 */
    4, /* 3 */
    4, /* 4 */
    8, /* 5 */
    8, /* 6 */
    8, /* 7 */
    32, /* 8 */
    32  /* 9 */
  };

  /**
   * Every table is indexed by compression level 0..9, and index i of each table belongs to level
   * i.
   */
  int[] configMaxLazy = {
    0, /* 0 */
    4, /* 1 */
    5, /* 2 */
    6, /* 3 */
    4, /* 4 */
    16, /* 5 */
    16, /* 6 */
    32, /* 7 */
    128, /* 8 */
    258  /* 9 */
  };

  int[] configNiceLength = {
    0, /* 0 */
    8, /* 1 */
    16, /* 2 */
    32, /* 3 */
    16, /* 4 */
    32, /* 5 */
    128, /* 6 */
    128, /* 7 */
    258, /* 8 */
    258  /* 9 */
  };

  /**
   * Level 0 is zero in every table because configFunction selects stored mode for it.
   */
  int[] configMaxChain = {
    0, /* 0 */
    4, /* 1 */
    8, /* 2 */
    32, /* 3 */
    16, /* 4 */
    32, /* 5 */
    128, /* 6 */
    256, /* 7 */
    1024, /* 8 */
    4096  /* 9 */
  };

  // 0: stored, 1: fast, 2: slow
  int[] configFunction = {
    0, /* 0 */
    1, /* 1 */
    1, /* 2 */
    1, /* 3 */
    2, /* 4 */
    2, /* 5 */
    2, /* 6 */
    2, /* 7 */
    2, /* 8 */
    2  /* 9 */
  };
}
