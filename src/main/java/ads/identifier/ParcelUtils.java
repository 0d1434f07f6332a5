package ads.identifier;
