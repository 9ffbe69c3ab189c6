-- Stand-in for the remote SQL Server database: the four tables that the app's SQL reads and writes,
-- with just the columns that it names. Loaded into H2 in MSSQLServer mode. SQL Server compares text
-- without regard to case by default, and the app asks for module 'P88-stw'.
CREATE TABLE toolSysLicencja (NazwaMod VARCHAR_IGNORECASE(50), NrLicencji VARCHAR(50));
CREATE TABLE stwInwWykaz (ID INT PRIMARY KEY, NrInw VARCHAR(50), DataInw DATETIME, JK INT);
CREATE TABLE stwKartoteka (Rodzaj VARCHAR(10), NrKolejny INT, Numer VARCHAR(50), NFabr VARCHAR(50),
    Nazwa VARCHAR(200), Charakterystyka VARCHAR(500), Lokalizacja VARCHAR(200), JK INT);
CREATE TABLE stwInwSpis (ID_stwInwWykaz INT, Lp INT, Rodzaj VARCHAR(10), NrKolejny INT, Numer VARCHAR(50),
    Ilosc INT, Aktualizacja DATETIME, Uzytkownik VARCHAR(50));
