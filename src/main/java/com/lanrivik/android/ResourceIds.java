/*
 * Gives int view ids fixed field names so other code can refer to them. The first block holds two
 * literal runs, the resId names and the resIdSmall names. Each run rises in field order, and their
 * values interleave, with a few slots reading R.id instead of a number. From action_button on,
 * every field takes its value from R.id, either directly or through settings, and several names
 * share one id. There are no methods; each value is set once when the class is initialized.
 */
package com.lanrivik.android;

// Resource ids kept as numeric constants.
public final class ResourceIds {
  /**
   * Each literal is a compile-time constant, so the compiler copies its number into any class that
   * reads it. A changed value reaches such a class only when that class is compiled again. From
   * this field to resIdL4 the literals rise with no value repeated.
   */
  public static final int resIdA = 2131427463;

  /**
   * Neighbouring values are not always one apart. resIdA is 2131427463 and resIdB is 2131427468, a
   * step of five, so no id can be derived from the field before it by adding one.
   */
  public static final int resIdB = 2131427468;

  public static final int resIdC = 2131427469;

  public static final int resIdD = 2131427470;

  public static final int resIdE = 2131427473;

  public static final int resIdF = 2131427488;

  /**
   * From resIdG through resIdZ the values step by exactly one, 2131427494 up to 2131427513. That
   * is twenty fields in a row, the longest unbroken stretch in the resId run.
   */
  public static final int resIdG = 2131427494;

  public static final int resIdH = 2131427495;

  public static final int resIdI = 2131427496;

  public static final int resIdJ = 2131427497;

  public static final int resIdK = 2131427498;

  public static final int resIdL = 2131427499;

  public static final int resIdM = 2131427500;

  public static final int resIdN = 2131427501;

  public static final int resIdO = 2131427502;

  public static final int resIdP = 2131427503;

  public static final int resIdQ = 2131427504;

  public static final int resIdR = 2131427505;

  public static final int resIdS = 2131427506;

  public static final int resIdT = 2131427507;

  public static final int resIdU = 2131427508;

  public static final int resIdV = 2131427509;

  public static final int resIdW = 2131427510;

  public static final int resIdX = 2131427511;

  public static final int resIdY = 2131427512;

  public static final int resIdZ = 2131427513;

  /**
   * The resId run jumps here from 2131427513 to 2131427578. resIdSmallA0 through resIdSmallZ0,
   * 2131427515 to 2131427577, fall inside that gap, so sorting all literals by value mixes the two
   * runs instead of keeping field order.
   */
  public static final int resIdA0 = 2131427578;

  public static final int resIdB0 = 2131427579;

  public static final int resIdC0 = 2131427580;

  public static final int resIdD0 = 2131427582;

  public static final int resIdE0 = 2131427583;

  public static final int resIdF0 = 2131427585;

  public static final int resIdG0 = 2131427609;

  public static final int resIdH0 = 2131427635;

  public static final int resIdI0 = 2131427637;

  public static final int resIdJ0 = 2131427651;

  public static final int resIdK0 = 2131427653;

  public static final int resIdL0 = 2131427654;

  public static final int resIdM0 = 2131427655;

  public static final int resIdN0 = 2131427663;

  public static final int resIdO0 = 2131427667;

  public static final int resIdP0 = 2131427670;

  public static final int resIdQ0 = 2131427672;

  public static final int resIdR0 = 2131427673;

  public static final int resIdS0 = 2131427681;

  public static final int resIdT0 = 2131427682;

  public static final int resIdU0 = 2131427683;

  public static final int resIdV0 = 2131427684;

  public static final int resIdW0 = 2131427689;

  public static final int resIdX0 = 2131427717;

  public static final int resIdY0 = 2131427724;

  public static final int resIdZ0 = 2131427725;

  /**
   * Another jump, from resIdZ0 at 2131427725 to 2131427816, leaves room that the literal
   * resIdSmall fields from A1 to Z1 occupy by value.
   */
  public static final int resIdA1 = 2131427816;

  public static final int resIdB1 = 2131427823;

  public static final int resIdC1 = 2131427826;

  public static final int resIdD1 = 2131427847;

  public static final int resIdE1 = 2131427849;

  public static final int resIdF1 = 2131427852;

  public static final int resIdG1 = 2131427854;

  public static final int resIdH1 = 2131427861;

  public static final int resIdI1 = 2131427867;

  public static final int resIdJ1 = 2131427868;

  public static final int resIdK1 = 2131427871;

  public static final int resIdL1 = 2131427872;

  public static final int resIdM1 = 2131427873;

  public static final int resIdN1 = 2131427875;

  public static final int resIdO1 = 2131427881;

  /**
   * Unlike its neighbours, this field reads R.id.on_now_logo_background. Its number comes from R
   * and need not fall between resIdO1 and resIdR1, so ascending order cannot be assumed across it.
   * If no resource declares that id, R has no such field and the class does not compile.
   */
  public static final int onNowLogoBackground = R.id.on_now_logo_background;

  /**
   * programImage likewise reads R, here R.id.program_image. It sits in the literal run only by
   * position, and its value is whatever the build gives that id.
   */
  public static final int programImage = R.id.program_image;

  /**
   * The literal run resumes at 2131427884, three above resIdO1's 2131427881.
   */
  public static final int resIdR1 = 2131427884;

  public static final int resIdS1 = 2131427885;

  public static final int resIdT1 = 2131427886;

  public static final int resIdU1 = 2131427887;

  public static final int resIdV1 = 2131427925;

  public static final int resIdW1 = 2131427928;

  public static final int resIdX1 = 2131427929;

  public static final int resIdY1 = 2131427930;

  /**
   * resIdZ1 is 2131427932 and resIdSmallA2 is 2131427933, one above it, so here the two runs meet
   * with no value between them.
   */
  public static final int resIdZ1 = 2131427932;

  /**
   * resIdSmallA2 through resIdSmallZ2 (2131427933 to 2131427967) lie between resIdZ1 and this
   * field's 2131428003.
   */
  public static final int resIdA2 = 2131428003;

  public static final int resIdB2 = 2131428004;

  public static final int resIdC2 = 2131428005;

  public static final int resIdD2 = 2131428006;

  public static final int resIdE2 = 2131428007;

  public static final int resIdF2 = 2131428014;

  public static final int resIdG2 = 2131428015;

  public static final int resIdH2 = 2131428016;

  public static final int resIdI2 = 2131428017;

  public static final int resIdJ2 = 2131428018;

  public static final int resIdK2 = 2131428024;

  public static final int resIdL2 = 2131428025;

  public static final int resIdM2 = 2131428028;

  public static final int resIdN2 = 2131428029;

  public static final int resIdO2 = 2131428030;

  public static final int resIdP2 = 2131428031;

  public static final int resIdQ2 = 2131428032;

  public static final int resIdR2 = 2131428037;

  public static final int resIdS2 = 2131428045;

  public static final int resIdT2 = 2131428046;

  public static final int resIdU2 = 2131428047;

  public static final int resIdV2 = 2131428048;

  public static final int resIdW2 = 2131428052;

  public static final int resIdX2 = 2131428061;

  public static final int resIdY2 = 2131428063;

  public static final int resIdZ2 = 2131428064;

  /**
   * The literals jump from resIdZ2's 2131428064 to 2131428105 here. resIdSmallA3 at 2131428065 and
   * resIdSmallZ3 at 2131428104 sit one inside each end of that gap.
   */
  public static final int resIdA3 = 2131428105;

  public static final int resIdB3 = 2131428110;

  public static final int resIdC3 = 2131428113;

  public static final int resIdD3 = 2131428116;

  public static final int resIdE3 = 2131428119;

  public static final int resIdF3 = 2131428120;

  public static final int resIdG3 = 2131428121;

  public static final int resIdH3 = 2131428122;

  public static final int resIdI3 = 2131428128;

  public static final int resIdJ3 = 2131428130;

  public static final int resIdK3 = 2131428145;

  public static final int resIdL3 = 2131428154;

  public static final int resIdM3 = 2131428155;

  /**
   * resIdN3 through resIdU3 run from 2131428160 to 2131428167 in steps of one, eight consecutive
   * values.
   */
  public static final int resIdN3 = 2131428160;

  public static final int resIdO3 = 2131428161;

  public static final int resIdP3 = 2131428162;

  public static final int resIdQ3 = 2131428163;

  public static final int resIdR3 = 2131428164;

  public static final int resIdS3 = 2131428165;

  public static final int resIdT3 = 2131428166;

  public static final int resIdU3 = 2131428167;

  public static final int resIdV3 = 2131428172;

  public static final int resIdW3 = 2131428173;

  public static final int resIdX3 = 2131428174;

  public static final int resIdY3 = 2131428175;

  public static final int resIdZ3 = 2131428176;

  /**
   * resIdA4 at 2131428313 lies above resIdSmallZ4's 2131428310. resIdSmallA4 through resIdSmallZ4
   * therefore fill the space between resIdZ3 (2131428176) and here.
   */
  public static final int resIdA4 = 2131428313;

  public static final int resIdB4 = 2131428315;

  public static final int resIdC4 = 2131428316;

  public static final int resIdD4 = 2131428322;

  public static final int resIdE4 = 2131428323;

  public static final int resIdF4 = 2131428324;

  public static final int resIdG4 = 2131428325;

  public static final int resIdH4 = 2131428326;

  public static final int resIdI4 = 2131428330;

  public static final int resIdJ4 = 2131428334;

  public static final int resIdK4 = 2131428341;

  /**
   * At 2131428342, this is the largest literal in the file.
   */
  public static final int resIdL4 = 2131428342;

  /**
   * The resIdSmall run begins at 2131427411, the smallest literal in the file, and rises to
   * resIdSmallZ4. No value in it repeats or equals a resId literal. resIdSmallA through
   * resIdSmallL step by one, from 2131427411 to 2131427422, twelve fields.
   */
  public static final int resIdSmallA = 2131427411;

  public static final int resIdSmallB = 2131427412;

  public static final int resIdSmallC = 2131427413;

  public static final int resIdSmallD = 2131427414;

  public static final int resIdSmallE = 2131427415;

  public static final int resIdSmallF = 2131427416;

  public static final int resIdSmallG = 2131427417;

  public static final int resIdSmallH = 2131427418;

  public static final int resIdSmallI = 2131427419;

  public static final int resIdSmallJ = 2131427420;

  public static final int resIdSmallK = 2131427421;

  public static final int resIdSmallL = 2131427422;

  /**
   * resIdSmallM skips to 2131427424, so 2131427423 matches no literal here. M through T then step
   * by one up to 2131427431.
   */
  public static final int resIdSmallM = 2131427424;

  public static final int resIdSmallN = 2131427425;

  public static final int resIdSmallO = 2131427426;

  public static final int resIdSmallP = 2131427427;

  public static final int resIdSmallQ = 2131427428;

  public static final int resIdSmallR = 2131427429;

  public static final int resIdSmallS = 2131427430;

  public static final int resIdSmallT = 2131427431;

  public static final int resIdSmallU = 2131427440;

  public static final int resIdSmallV = 2131427441;

  public static final int resIdSmallW = 2131427446;

  public static final int resIdSmallX = 2131427455;

  public static final int resIdSmallY = 2131427456;

  public static final int resIdSmallZ = 2131427457;

  public static final int resIdSmallA0 = 2131427515;

  public static final int resIdSmallB0 = 2131427516;

  public static final int resIdSmallC0 = 2131427517;

  public static final int resIdSmallD0 = 2131427518;

  public static final int resIdSmallE0 = 2131427519;

  public static final int resIdSmallF0 = 2131427524;

  public static final int resIdSmallG0 = 2131427533;

  public static final int resIdSmallH0 = 2131427534;

  public static final int resIdSmallI0 = 2131427535;

  public static final int resIdSmallJ0 = 2131427536;

  public static final int resIdSmallK0 = 2131427537;

  public static final int resIdSmallL0 = 2131427538;

  public static final int resIdSmallM0 = 2131427539;

  public static final int resIdSmallN0 = 2131427540;

  public static final int resIdSmallO0 = 2131427543;

  public static final int resIdSmallP0 = 2131427544;

  public static final int resIdSmallQ0 = 2131427545;

  public static final int resIdSmallR0 = 2131427546;

  public static final int resIdSmallS0 = 2131427547;

  public static final int resIdSmallT0 = 2131427550;

  public static final int resIdSmallU0 = 2131427563;

  public static final int resIdSmallV0 = 2131427567;

  /**
   * onNowCard reads R.id.on_now_card and stands between resIdSmallV0 and resIdSmallX0 only by
   * position. Its value does not follow the literals around it.
   */
  public static final int onNowCard = R.id.on_now_card;

  public static final int resIdSmallX0 = 2131427570;

  public static final int resIdSmallY0 = 2131427576;

  public static final int resIdSmallZ0 = 2131427577;

  public static final int resIdSmallA1 = 2131427727;

  public static final int resIdSmallB1 = 2131427728;

  public static final int resIdSmallC1 = 2131427731;

  public static final int resIdSmallD1 = 2131427732;

  public static final int resIdSmallE1 = 2131427736;

  public static final int resIdSmallF1 = 2131427737;

  public static final int resIdSmallG1 = 2131427738;

  public static final int resIdSmallH1 = 2131427749;

  public static final int resIdSmallI1 = 2131427750;

  public static final int resIdSmallJ1 = 2131427774;

  public static final int resIdSmallK1 = 2131427779;

  public static final int resIdSmallL1 = 2131427786;

  public static final int resIdSmallM1 = 2131427792;

  public static final int resIdSmallN1 = 2131427795;

  public static final int resIdSmallO1 = 2131427796;

  public static final int resIdSmallP1 = 2131427797;

  public static final int resIdSmallQ1 = 2131427801;

  /**
   * This field and onNowBadge below both read R.id rather than literals. The ascending numbers
   * from resIdSmallQ1 (2131427801) to resIdSmallT1 (2131427804) say nothing about their values.
   */
  public static final int onNowCardBackground = R.id.on_now_card_background;

  public static final int onNowBadge = R.id.on_now_badge;

  public static final int resIdSmallT1 = 2131427804;

  public static final int resIdSmallU1 = 2131427805;

  public static final int resIdSmallV1 = 2131427806;

  /**
   * programName and onNowTime read R.id.program_name and R.id.on_now_time. programImage above
   * reads a different id, R.id.program_image, so these are not interchangeable.
   */
  public static final int programName = R.id.program_name;

  public static final int onNowTime = R.id.on_now_time;

  public static final int resIdSmallY1 = 2131427813;

  public static final int resIdSmallZ1 = 2131427814;

  public static final int resIdSmallA2 = 2131427933;

  public static final int resIdSmallB2 = 2131427934;

  public static final int resIdSmallC2 = 2131427935;

  public static final int resIdSmallD2 = 2131427936;

  public static final int resIdSmallE2 = 2131427937;

  public static final int resIdSmallF2 = 2131427938;

  public static final int resIdSmallG2 = 2131427939;

  public static final int resIdSmallH2 = 2131427940;

  public static final int resIdSmallI2 = 2131427941;

  public static final int resIdSmallJ2 = 2131427943;

  public static final int resIdSmallK2 = 2131427944;

  public static final int resIdSmallL2 = 2131427945;

  public static final int resIdSmallM2 = 2131427946;

  public static final int resIdSmallN2 = 2131427947;

  public static final int resIdSmallO2 = 2131427948;

  /**
   * resIdSmallP2 through resIdSmallZ2 step by one, from 2131427957 to 2131427967, eleven fields.
   */
  public static final int resIdSmallP2 = 2131427957;

  public static final int resIdSmallQ2 = 2131427958;

  public static final int resIdSmallR2 = 2131427959;

  public static final int resIdSmallS2 = 2131427960;

  public static final int resIdSmallT2 = 2131427961;

  public static final int resIdSmallU2 = 2131427962;

  public static final int resIdSmallV2 = 2131427963;

  public static final int resIdSmallW2 = 2131427964;

  public static final int resIdSmallX2 = 2131427965;

  public static final int resIdSmallY2 = 2131427966;

  public static final int resIdSmallZ2 = 2131427967;

  public static final int resIdSmallA3 = 2131428065;

  public static final int resIdSmallB3 = 2131428066;

  public static final int resIdSmallC3 = 2131428067;

  public static final int resIdSmallD3 = 2131428068;

  public static final int resIdSmallE3 = 2131428069;

  public static final int resIdSmallF3 = 2131428074;

  public static final int resIdSmallG3 = 2131428075;

  public static final int resIdSmallH3 = 2131428076;

  public static final int resIdSmallI3 = 2131428078;

  public static final int resIdSmallJ3 = 2131428079;

  public static final int resIdSmallK3 = 2131428080;

  public static final int resIdSmallL3 = 2131428081;

  public static final int resIdSmallM3 = 2131428085;

  public static final int resIdSmallN3 = 2131428086;

  public static final int resIdSmallO3 = 2131428087;

  public static final int resIdSmallP3 = 2131428090;

  public static final int resIdSmallQ3 = 2131428092;

  public static final int resIdSmallR3 = 2131428094;

  public static final int resIdSmallS3 = 2131428095;

  public static final int resIdSmallT3 = 2131428098;

  public static final int resIdSmallU3 = 2131428099;

  public static final int resIdSmallV3 = 2131428100;

  public static final int resIdSmallW3 = 2131428101;

  public static final int resIdSmallX3 = 2131428102;

  public static final int resIdSmallY3 = 2131428103;

  public static final int resIdSmallZ3 = 2131428104;

  public static final int resIdSmallA4 = 2131428177;

  public static final int resIdSmallB4 = 2131428178;

  public static final int resIdSmallC4 = 2131428179;

  /**
   * settings reads R.id.settings and is declared before playerSettingsList, settingsList and
   * settings_list, which read it by simple name. Java rejects a static initializer that reads a
   * later-declared field that way, so this field must stay above those three.
   */
  public static final int settings = R.id.settings;

  public static final int resIdSmallE4 = 2131428194;

  public static final int resIdSmallF4 = 2131428195;

  public static final int resIdSmallG4 = 2131428196;

  public static final int resIdSmallH4 = 2131428197;

  public static final int resIdSmallI4 = 2131428203;

  public static final int resIdSmallJ4 = 2131428205;

  public static final int resIdSmallK4 = 2131428217;

  public static final int resIdSmallL4 = 2131428227;

  public static final int resIdSmallM4 = 2131428228;

  public static final int resIdSmallN4 = 2131428234;

  public static final int resIdSmallO4 = 2131428239;

  public static final int resIdSmallP4 = 2131428244;

  public static final int resIdSmallQ4 = 2131428246;

  public static final int resIdSmallR4 = 2131428265;

  public static final int resIdSmallS4 = 2131428274;

  public static final int resIdSmallT4 = 2131428286;

  public static final int resIdSmallU4 = 2131428287;

  public static final int resIdSmallV4 = 2131428288;

  public static final int resIdSmallW4 = 2131428293;

  public static final int resIdSmallX4 = 2131428295;

  public static final int resIdSmallY4 = 2131428296;

  /**
   * resIdSmallZ4, at 2131428310, closes the resIdSmall run. The next literal by value is resIdA4
   * at 2131428313.
   */
  public static final int resIdSmallZ4 = 2131428310;

  /**
   * Names the code reads for view ids, each set to the id of the view it looks up in its layout
   * (R is written by aapt in the same build). The list of the player settings layout keeps the
   * pinned id of settings.
   */
  public static final int action_button = R.id.button_watch;

  /**
   * The fields from here on are ordered by name in character-code order, so uppercase letters sort
   * before an underscore. airingChannel reads R.id.recording_channel_name, the same id as
   * recording_channel_name further down, so both names give one value.
   */
  public static final int airingChannel = R.id.recording_channel_name;

  /**
   * airingChannelImage reads R.id.recording_guide_image. airingStatusIcon, airingSummary and
   * airingDuration likewise read recording_ ids despite their prefix.
   */
  public static final int airingChannelImage = R.id.recording_guide_image;

  public static final int airingDuration = R.id.recording_duration;

  /**
   * airingImage and airing_image both read R.id.airing_image. The same pairing holds for
   * airingSeasonEpisode, airingSubtitle and airingTitle with their underscore twins, so either
   * name of a pair gives an equal value.
   */
  public static final int airingImage = R.id.airing_image;

  public static final int airingSeasonEpisode = R.id.airing_season_episode;

  public static final int airingStatusIcon = R.id.recording_status_icon;

  public static final int airingSubtitle = R.id.airing_subtitle;

  public static final int airingSummary = R.id.recording_summary;

  public static final int airingTime = R.id.airing_time;

  public static final int airingTitle = R.id.airing_title;

  public static final int airing_date = R.id.airing_date;

  /**
   * airing_duration reads R.id.airing_duration, but airingDuration reads R.id.recording_duration,
   * so the two duration names give different ids.
   */
  public static final int airing_duration = R.id.airing_duration;

  public static final int airing_image = R.id.airing_image;

  public static final int airing_season_episode = R.id.airing_season_episode;

  public static final int airing_subtitle = R.id.airing_subtitle;

  public static final int airing_tags = R.id.airing_tags;

  public static final int airing_title = R.id.airing_title;

  public static final int airings_grid = R.id.airings_grid;

  public static final int alertMessage = R.id.alertMessage;

  public static final int alertSpinner = R.id.alertSpinner;

  public static final int alertSubtitle = R.id.alertSubtitle;

  public static final int alertTitle = R.id.alertTitle;

  public static final int appName = R.id.appName;

  public static final int badge = R.id.badge;

  public static final int badgeCount = R.id.badgeCount;

  public static final int bars = R.id.bars;

  public static final int buttonImage = R.id.buttonImage;

  public static final int button_create = R.id.button_create;

  public static final int button_delete = R.id.button_delete;

  public static final int button_pass = R.id.button_pass;

  public static final int button_pause = R.id.button_pause;

  public static final int buttons = R.id.buttons;

  public static final int buttons_edit = R.id.buttons_edit;

  /**
   * cardImage and card_image both read R.id.card_image, and cardTitle and card_title both read
   * R.id.card_title.
   */
  public static final int cardImage = R.id.card_image;

  /**
   * cardTextView reads R.id.title_text, not R.id.card_title, so it names a different view from
   * cardTitle.
   */
  public static final int cardTextView = R.id.title_text;

  public static final int cardTitle = R.id.card_title;

  public static final int card_image = R.id.card_image;

  public static final int card_title = R.id.card_title;

  public static final int checkmark = R.id.checkmark;

  public static final int connectButton = R.id.connectButton;

  public static final int connected_desc = R.id.connected_desc;

  public static final int contentImage = R.id.contentImage;

  public static final int contentLabel = R.id.contentLabel;

  public static final int content_group = R.id.content_group;

  public static final int content_item_title = R.id.content_item_title;

  public static final int continueButton = R.id.continue_button;

  public static final int defaultFocusFrame = R.id.defaultFocusFrame;

  public static final int deviceSettingsList = R.id.deviceSettingsList;

  public static final int diskUsed = R.id.diskUsed;

  public static final int diskUsedPct = R.id.diskUsedPct;

  public static final int dismiss = R.id.dismiss;

  public static final int dvr_button_subtitle = R.id.dvr_button_subtitle;

  public static final int dvr_info = R.id.dvr_info;

  public static final int featureList = R.id.featureList;

  public static final int features = R.id.features;

  public static final int feedbackButton = R.id.feedbackButton;

  public static final int focusLabel = R.id.focusLabel;

  public static final int group_image = R.id.group_image;

  public static final int group_name = R.id.group_name;

  public static final int group_summary = R.id.group_summary;

  public static final int group_title = R.id.group_title;

  /**
   * guideCellTitle reads R.id.title, the same id as the field title below. Which view a lookup
   * finds therefore depends on the layout searched, not on which name was used.
   */
  public static final int guideCellTitle = R.id.title;

  public static final int guideTimeLabel = R.id.guideTimeLabel;

  public static final int headerButton = R.id.headerButton;

  public static final int headerIcon = R.id.headerIcon;

  /**
   * headerTitle, header_title and settingHeaderTitle all read R.id.header_title, three names for
   * one id.
   */
  public static final int headerTitle = R.id.header_title;

  public static final int header_title = R.id.header_title;

  public static final int indicator_error = R.id.indicator_error;

  public static final int indicator_progress = R.id.indicator_progress;

  public static final int info_area = R.id.info_area;

  public static final int info_field = R.id.info_field;

  public static final int item_image = R.id.item_image;

  public static final int item_more = R.id.item_more;

  public static final int keep_option = R.id.keep_option;

  /**
   * libraryRecyclerView and rows both read R.id.rows.
   */
  public static final int libraryRecyclerView = R.id.rows;

  public static final int live_prompt = R.id.live_prompt;

  public static final int live_title = R.id.live_title;

  public static final int loadingProgress = R.id.loadingProgress;

  public static final int loading_group = R.id.loading_group;

  public static final int marketing_button = R.id.marketing_button;

  public static final int menu = R.id.menu;

  /**
   * messageText and message_text both read R.id.message_text.
   */
  public static final int messageText = R.id.message_text;

  public static final int message_text = R.id.message_text;

  public static final int moreRecyclerView = R.id.moreRecyclerView;

  /**
   * onNowFilterSwitch reads R.id.kidsSwitch2, so the layout side must declare kidsSwitch2, the
   * name R carries, for this field to compile.
   */
  public static final int onNowFilterSwitch = R.id.kidsSwitch2;

  public static final int onNowGrid = R.id.onNowGrid;

  public static final int padding_end_button = R.id.padding_end_button;

  public static final int padding_end_option = R.id.padding_end_option;

  public static final int padding_start = R.id.padding_start;

  public static final int padding_start_button = R.id.padding_start_button;

  public static final int padding_start_option = R.id.padding_start_option;

  public static final int passesCount = R.id.passesCount;

  public static final int passes_button = R.id.passes_button;

  public static final int pillStack = R.id.pill_stack;

  public static final int pinContainer = R.id.pinContainer;

  /**
   * pinDigit1 to pinDigit6 are six separate ids with no array over them, so code that walks the
   * digits has to list all six itself.
   */
  public static final int pinDigit1 = R.id.pinDigit1;

  public static final int pinDigit2 = R.id.pinDigit2;

  public static final int pinDigit3 = R.id.pinDigit3;

  public static final int pinDigit4 = R.id.pinDigit4;

  public static final int pinDigit5 = R.id.pinDigit5;

  public static final int pinDigit6 = R.id.pinDigit6;

  public static final int pinLinkText = R.id.pinLinkText;

  /**
   * playerSettingsList, settingsList and settings_list all equal settings, and through it
   * R.id.settings. Changing settings changes all three.
   */
  public static final int playerSettingsList = settings;

  /**
   * progressBar and progress_bar read two different ids, R.id.progressBar and R.id.progress_bar,
   * so despite the similar names they are not aliases.
   */
  public static final int progressBar = R.id.progressBar;

  public static final int progress_bar = R.id.progress_bar;

  public static final int progress_fg = R.id.progress_fg;

  public static final int qrCodeImage = R.id.qrCodeImage;

  public static final int record_button = R.id.record_button;

  public static final int record_option = R.id.record_option;

  public static final int recording_channel_logo = R.id.recording_channel_logo;

  public static final int recording_channel_name = R.id.recording_channel_name;

  public static final int recording_subtitle = R.id.recording_subtitle;

  public static final int recording_title = R.id.recording_title;

  public static final int retryButton = R.id.retryButton;

  public static final int row_header = R.id.row_header;

  public static final int row_items = R.id.row_items;

  public static final int row_label = R.id.row_label;

  public static final int row_more = R.id.row_more;

  public static final int rows = R.id.rows;

  public static final int ruleImage = R.id.ruleImage;

  public static final int ruleSubtitle = R.id.ruleSubtitle;

  public static final int ruleTitle = R.id.ruleTitle;

  public static final int rule_name = R.id.rule_name;

  public static final int scheduleCount = R.id.scheduleCount;

  public static final int schedule_button = R.id.schedule_button;

  public static final int searchResults = R.id.searchResults;

  public static final int section_subtitle = R.id.section_subtitle;

  public static final int section_title = R.id.section_title;

  public static final int serverName = R.id.serverName;

  /**
   * settingCheckmarkPrefix, settingDisclosure, settingSpinner, settingTitle and settingValue each
   * have an underscore twin below that reads the same R.id field. For the title, the twin is
   * setting_label rather than setting_title.
   */
  public static final int settingCheckmarkPrefix = R.id.setting_checkmark_prefix;

  public static final int settingDisclosure = R.id.setting_disclosure;

  public static final int settingHeaderTitle = R.id.header_title;

  public static final int settingSpinner = R.id.setting_spinner;

  public static final int settingTitle = R.id.setting_title;

  public static final int settingValue = R.id.setting_value;

  public static final int setting_checkmark_prefix = R.id.setting_checkmark_prefix;

  public static final int setting_disclosure = R.id.setting_disclosure;

  public static final int setting_label = R.id.setting_title;

  public static final int setting_spinner = R.id.setting_spinner;

  public static final int setting_value = R.id.setting_value;

  public static final int settingsList = settings;

  public static final int settings_list = settings;

  /**
   * sideBarButtonIcon reads R.id.sidebar_btn_icon while sideBarButtonTitle reads
   * R.id.sidebar_button_title. The two ids are spelled differently, btn against button.
   */
  public static final int sideBarButtonIcon = R.id.sidebar_btn_icon;

  public static final int sideBarButtonTitle = R.id.sidebar_button_title;

  public static final int subtitle = R.id.subtitle;

  public static final int supportButton = R.id.supportButton;

  public static final int textEntry = R.id.textEntry;

  /**
   * title reads R.id.title, equal to guideCellTitle. title2 reads its own id.
   */
  public static final int title = R.id.title;

  public static final int title2 = R.id.title2;

  public static final int toolbarTitle = R.id.toolbar_title;

  public static final int trashCount = R.id.trashCount;

  public static final int trash_button = R.id.trash_button;

  public static final int tunerList = R.id.tunerList;

  public static final int tv_unwatched = R.id.tv_unwatched;

  /**
   * url, the last field, reads R.id.url. A new field keeps the name order by going wherever its
   * name sorts.
   */
  public static final int url = R.id.url;
}
